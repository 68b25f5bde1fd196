#!/usr/bin/env python3
"""The build's resource step (pom.xml runs it in generate-sources; no Android SDK here).

Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar-main and TARGET/aar-all into
TARGET/aar/{main,test}/<name> (classes, libs, res, manifest), packs src/main/res with their resources
by Debian's aapt into TARGET/app.ap_ and generates the libraries' R classes into
TARGET/generated-sources/r. The app's and the core library's committed R.java files are kept: their
generated twins are deleted (res/values/public.xml gives aapt the same ids).
Usage: pack_resources.py TARGET
"""
import os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(target)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647  # android:lStar (API 31), unknown to Debian's API 29 framework-res


def unpack(src, dest, skip=()):
    out = []
    for aar in sorted(os.listdir(src)):
        name = aar[:-4]
        if name in skip:
            continue
        d = os.path.join(dest, name)
        with zipfile.ZipFile(os.path.join(src, aar)) as z:
            z.extractall(d, [m for m in z.namelist() if m == "classes.jar" or m == "AndroidManifest.xml"
                             or m == "R.txt" or m.startswith(("libs/", "res/")) and not m.endswith("/")])
        out.append(d)
    return out


def fix_values(res):
    """aapt v1 knows neither <id name=".."/> in values nor the attribute android:lStar."""
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            s = t = open(p, encoding="utf-8").read()
            t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'\s*android:lStar="[^"]*"', "", t)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def put_back_lstar(java):
    """Puts android:lStar back into the generated ColorStateListItem styleable, indices shifted."""
    s = open(java, encoding="utf-8").read()
    m = re.search(r"(public static (?:final )?int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}", s)
    if not m:
        return
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    at = sum(1 for i in ids if i < LSTAR)
    ids.insert(at, LSTAR)
    s = s[:m.start(2)] + " " + ", ".join("0x%08x" % i for i in ids) + " " + s[m.end(2):]
    s = re.sub(r"(public static int ColorStateListItem_(\w+)\s*=\s*)(\d+);",
               lambda n: n.group(1) + str(int(n.group(3)) + (int(n.group(3)) >= at)) + ";", s)
    s = s.replace("public static int ColorStateListItem_alpha",
                  "public static int ColorStateListItem_android_lStar=%d;\n        public static int ColorStateListItem_alpha" % at, 1)
    open(java, "w", encoding="utf-8").write(s)


aar_dir = os.path.join(target, "aar")
shutil.rmtree(aar_dir, ignore_errors=True)
main = unpack(os.path.join(target, "aar-main"), os.path.join(aar_dir, "main"))
test = unpack(os.path.join(target, "aar-all"), os.path.join(aar_dir, "test"), {os.path.basename(d) for d in main})

res_dirs, packages = [], []
for d in main + test:
    if os.path.isdir(os.path.join(d, "res")):
        fix_values(os.path.join(d, "res"))
        res_dirs += ["-S", os.path.join(d, "res")]
    rtxt = os.path.join(d, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read())
        packages.append(pkg.group(1))

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res"),
                *res_dirs, "-I", FRAMEWORK, "-F", os.path.join(target, "app.ap_"), "-J", gen,
                "--extra-packages", ":".join(sorted(set(packages)))], check=True)
shutil.rmtree(os.path.join(gen, "com/yourcompany"), ignore_errors=True)
for root, _, files in os.walk(gen):
    for f in files:
        put_back_lstar(os.path.join(root, f))
