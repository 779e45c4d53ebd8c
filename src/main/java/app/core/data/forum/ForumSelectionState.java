/*
 * Holds the conversation one forum screen opened, so the next screen can read it.
 */
package app.core.data.forum;

/**
 * What the forum screens hand each other: the conversation opened last.
 */
public class ForumSelectionState {
    public ForumConversation selectedConversation;
}
