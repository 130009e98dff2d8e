#!/usr/bin/env python3
"""Build step run by Maven before compiling (and by .ci/check).

0. Unpacks the library AARs that Maven resolved (target/aars.txt) to target/aar.
1. Copies the sources that are in the build (all of src/main/java less the paths in not-in-build.txt)
   to target/generated-sources/in, so that javac and kotlinc compile only those.
2. Adapts the res of the unpacked library AARs (target/aar) to what Debian's aapt reads, in target/libres:
   <macro> values inlined, <id> written as <item type="id">, @id as @+id, android attrs without a
   format, percent dimens as fractions, repeated attrs of a styleable once, android attrs newer than the
   framework (API 29) left out of styleables,
   values-v30+ folders left out.
3. Runs aapt: R.java for atws.app and each library package (target/generated-sources/r), the resource
   package target/app-res.ap_, and com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, glob, filecmp

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# The first commit holds these R classes itself (with fixed ids): no R is generated for them.
OWN_R = {"androidx.drawerlayout", "androidx.lifecycle.runtime"}


def sync_sources(target, src_root, excluded):
    out = os.path.join(target, "generated-sources", "in")
    wanted = set()
    for d, _, files in os.walk(src_root):
        for f in files:
            if f.endswith((".java", ".kt")):
                rel = os.path.relpath(os.path.join(d, f), ROOT)
                if rel not in excluded:
                    wanted.add(os.path.relpath(os.path.join(d, f), src_root))
    for d, _, files in os.walk(out):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), out)
            if rel not in wanted:
                os.remove(os.path.join(d, f))
    for rel in wanted:
        src, dst = os.path.join(src_root, rel), os.path.join(out, rel)
        if not os.path.exists(dst) or not filecmp.cmp(src, dst, shallow=False):
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(src, dst)
    return out


def unpack_aars(target):
    import zipfile
    for line in open(os.path.join(target, "aars.txt"), encoding="utf-8"):
        name, path = line.rstrip("\n").split("\t")
        out = os.path.join(target, "aar", name)
        stamp = os.path.join(out, "from.txt")
        if not os.path.exists(stamp) or open(stamp).read() != path:
            shutil.rmtree(out, ignore_errors=True)
            zipfile.ZipFile(path).extractall(out)
            open(stamp, "w").write(path)
            if not os.path.exists(os.path.join(out, "classes.jar")):
                zipfile.ZipFile(os.path.join(out, "classes.jar"), "w").close()


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/([A-Za-z0-9_]+)", out))


FRAMEWORK_ATTRS = None
NEWER_ATTRS = {}  # styleable -> android attrs newer than the framework that aapt links against


def dedupe_attrs(match):
    global FRAMEWORK_ATTRS
    if FRAMEWORK_ATTRS is None:
        FRAMEWORK_ATTRS = framework_attrs()
    seen, lines = set(), []
    styleable = re.match(r'<declare-styleable name="([^"]+)"', match.group(1)).group(1)
    for line in match.group(1).split("\n"):
        m = re.match(r'\s*<attr name="([^"]+)"\s*/>\s*$', line)
        if m and m.group(1).startswith("android:") and m.group(1)[8:] not in FRAMEWORK_ATTRS:
            NEWER_ATTRS.setdefault(styleable, set()).add(m.group(1)[8:])
            continue
        if m and m.group(1) in seen:
            continue
        if m:
            seen.add(m.group(1))
        lines.append(line)
    return "\n".join(lines)


def adapt_library_res(target):
    libres = os.path.join(target, "libres")
    dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aar", "*"))):
        manifest = os.path.join(aar, "AndroidManifest.xml")
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m and m.group(1) not in OWN_R and m.group(1) not in packages:
                packages.append(m.group(1))
        res = os.path.join(aar, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        out = os.path.join(libres, os.path.basename(aar))
        dirs.append(out)
        if os.path.exists(out):
            continue
        NEWER_ATTRS.clear()
        macros = {}
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
                macros[name] = value
        for sub in os.listdir(res):
            m = re.search(r"-v(\d+)(?:-|$)", sub)
            if m and int(m.group(1)) >= 30:
                continue
            os.makedirs(os.path.join(out, sub), exist_ok=True)
            for f in os.listdir(os.path.join(res, sub)):
                src, dst = os.path.join(res, sub, f), os.path.join(out, sub, f)
                if f.endswith(".xml"):
                    text = open(src, encoding="utf-8").read()
                    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                    text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], text)
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                    text = re.sub(r'"@id/', '"@+id/', text)
                    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                    text = re.sub(r"(<declare-styleable.*?</declare-styleable>)", dedupe_attrs, text, flags=re.S)
                    open(dst, "w", encoding="utf-8").write(text)
                else:
                    shutil.copy2(src, dst)
        with open(out + ".newer-attrs.txt", "w") as f:
            f.write("".join("%s %s\n" % (s, a) for s in sorted(NEWER_ATTRS) for a in sorted(NEWER_ATTRS[s])))
    return dirs, packages


def android_attr_ids():
    """The ids of android.R.attr as Robolectric's android-all has them."""
    jar = glob.glob(os.path.expanduser("~/.m2/repository/org/robolectric/android-all/*/android-all-*.jar"))[0]
    out = subprocess.run(["javap", "-constants", "-cp", jar, "android.R$attr"], capture_output=True, text=True).stdout
    return {m.group(1): int(m.group(2)) for m in re.finditer(r"int (\w+) = (-?\d+);", out)}


def add_newer_attrs(r_dir, lib_dirs):
    """Puts back into the generated styleables the android attrs that aapt's older framework lacks, as a
    library's code reads them (e.g. ColorStateListItem_android_lStar) on newer Android."""
    newer = {}
    for d in lib_dirs:
        for line in open(d + ".newer-attrs.txt"):
            s, a = line.split()
            newer.setdefault(s, set()).add(a)
    if not newer:
        return
    ids = android_attr_ids()
    for d, _, files in os.walk(r_dir):
        for f in files:
            path = os.path.join(d, f)
            text = open(path, encoding="utf-8").read()

            def fix(m):
                body = m.group(0)
                for s in newer:
                    arr = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % re.escape(s), body)
                    if not arr:
                        continue
                    consts = {c.group(1): int(c.group(2)) for c in re.finditer(r"public static final int %s_(\w+) = (\d+);" % re.escape(s), body)}
                    values = [int(v, 16) for v in re.findall(r"0x([0-9a-f]+)", arr.group(1))]
                    entries = [(values[i], n) for n, i in consts.items()]
                    entries += [(ids[a], "android_" + a) for a in newer[s] if a in ids and "android_" + a not in consts]
                    entries.sort()
                    body = body.replace(arr.group(0), "public static final int[] %s = {\n            %s\n        };" % (
                        s, ", ".join("0x%08x" % v for v, _ in entries)))
                    for i, (_, n) in enumerate(entries):
                        line = "public static final int %s_%s = %d;" % (s, n, i)
                        body, count = re.subn(r"public static final int %s_%s = \d+;" % (re.escape(s), n), line, body)
                        if not count:
                            body = body[:body.rindex("    }")] + "        " + line + "\n    };\n"
                return body

            new = re.sub(r"public static final class styleable \{.*\n    \};?\n", fix, text, flags=re.S)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def run_aapt(target, r_dir=None, apk=None):
    lib_dirs, packages = adapt_library_res(target)
    r_dir = r_dir or os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = apk or os.path.join(target, "app-res.ap_")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", r_dir, "-F", apk,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in lib_dirs:
        cmd += ["-S", d]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    add_newer_attrs(r_dir, lib_dirs)
    if apk != os.path.join(target, "app-res.ap_"):
        return
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=atws.app\n" % (manifest, apk, assets))


if __name__ == "__main__":
    target = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target")
    if sys.argv[2:] == ["unpack"]:
        unpack_aars(target)
        sys.exit(0)
    excluded = set()
    # not-in-build.new.txt: files written for the program (not of the first commit) that don't compile yet
    for listed in (os.path.join(ROOT, "not-in-build.txt"), os.path.join(ROOT, "not-in-build.new.txt")):
        if os.path.exists(listed):
            excluded |= {l.strip() for l in open(listed, encoding="utf-8") if l.strip() and not l.startswith("#")}
    sync_sources(target, os.path.join(ROOT, "src", "main", "java"), excluded)
    run_aapt(target)
