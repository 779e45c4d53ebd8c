#!/usr/bin/env python3
"""Maven runs this at generate-sources: it unpacks the AARs that dependency:list wrote to
target/aars.txt (classes onto the class paths, res/ to aapt), compiles the app's resources with
Debian's aapt into target/resources.ap_, writes R for the app and for each library (only the
symbols of its R.txt), and the test_config.properties through which Robolectric finds the
manifest and the resource apk."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
T = os.path.join(ROOT, "target")
PKG = "com.biryani.recipes.malayalam"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN = os.path.join(T, "generated-sources", "r")
LINE = re.compile(r"^\s*([^:\s]+):([^:\s]+):aar:([^:\s]+):(compile|runtime|test|provided):(\S+\.aar)")


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.endswith("module-info.class"):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


fractions = set()


def copy_res(src, dest, ids):
    """Copies an AAR's res/, rewritten for aapt 1, and gathers the @+id names it declares."""
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            text = open(path, "rb").read()
            out = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if path.endswith(".xml"):
                s = text.decode("utf-8")
                ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', s))
                if folder.startswith("values"):
                    s = re.sub(r"<id\s+name=", '<item type="id" name=', s)
                    s = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", s)
                    s = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", s)
                    fractions.update(re.findall(r'<dimen\s+name="([^"]+)">[^<]*%</dimen>', s))
                    s = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                               r'<item name="\1" type="fraction">\2</item>', s)
                text = s.encode("utf-8")
            open(out, "wb").write(text)


def symbols(path):
    """(type, name) -> (java type, value) from an aapt R.txt."""
    table = {}
    for line in open(path):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, wanted, app):
    by_type = {}
    for (kind, name) in wanted:
        if (kind, name) in app:
            by_type.setdefault(kind, []).append((name,) + app[(kind, name)])
    out = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        out.append("  public static final class %s {" % kind)
        for name, jtype, value in sorted(by_type[kind]):
            out.append("    public static final %s %s = %s;" % (jtype, name, value.strip()))
        out.append("  }")
    out.append("}")
    path = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write("\n".join(out) + "\n")


def main():
    shutil.rmtree(os.path.join(T, "aar-res"), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    res_dirs, libraries, ids = [], {}, set()
    entries = [LINE.match(l) for l in open(os.path.join(T, "aars.txt"))]
    entries = sorted((m for m in entries if m), key=lambda m: m.group(2) != "material")
    for m in entries:
        group, artifact, _, scope, path = m.groups()
        classes = os.path.join(T, "test-classes" if scope == "test" else "classes")
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            for name in names:
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unpack_jar(aar.read(name), classes)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if "R.txt" in names:
                libraries.setdefault(package, set()).update(
                    (p[1], p[2]) for p in (l.split(" ") for l in aar.read("R.txt").decode().splitlines()) if len(p) >= 3)
            if scope != "test" and any(n.startswith("res/") and not n.endswith("/") for n in names):
                unpacked = os.path.join(T, "aar", group + "-" + artifact)
                shutil.rmtree(unpacked, ignore_errors=True)
                for name in names:
                    if name.startswith("res/") and not name.endswith("/"):
                        aar.extract(name, unpacked)
                dest = os.path.join(T, "aar-res", artifact)
                copy_res(os.path.join(unpacked, "res"), dest, ids)
                res_dirs.append(dest)
    for path in glob.glob(os.path.join(T, "aar-res", "*", "*", "*.xml")):
        s = open(path, encoding="utf-8").read()
        r = re.sub(r"@dimen/([A-Za-z0-9_]+)", lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), s)
        if r != s:
            open(path, "w", encoding="utf-8").write(r)
    ids_dir = os.path.join(T, "aar-res", "_ids", "values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-S", os.path.dirname(ids_dir), "-J", GEN,
            "-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", T]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    subprocess.run(cmd, check=True)
    app = symbols(os.path.join(T, "R.txt"))
    for package, wanted in libraries.items():
        if package != PKG:
            write_r(package, wanted, app)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
            os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(T, "resources.ap_"), PKG))


main()
