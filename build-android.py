#!/usr/bin/env python3
"""pom.xml's generate-sources step: puts the classes of the AARs that Maven copied to target/aars
on the class path, makes the R classes and the resource file with aapt, and writes the
test_config.properties by which Robolectric finds the app's resources.
Usage: build-android.py <capacitor's src/main>"""
import glob, os, re, subprocess, sys, zipfile

capacitor = os.path.abspath(sys.argv[1])
target = os.path.abspath("target")
gen = target + "/generated-sources/r"
res_dirs, packages = ["src/main/res", capacitor + "/res"], []
for aar in sorted(glob.glob(target + "/aars/*.aar")):
    out = target + "/aar/" + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(out)
    package = re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read()).group(1)
    classes = target + ("/test-classes" if package.startswith("androidx.test") else "/classes")
    for jar in glob.glob(out + "/classes.jar") + glob.glob(out + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall(classes)
    if os.path.isdir(out + "/res"):
        res_dirs.append(out + "/res")
    if os.path.exists(out + "/R.txt") and os.path.getsize(out + "/R.txt"):
        packages.append(package)

# Debian's aapt takes no <id> tag, and its framework-res lacks android:lStar (API 31): that attribute
# is dropped here and put back in the R classes below.
for values in glob.glob(target + "/aar/*/res/values/values.xml"):
    text = re.sub(r"<id name=", '<item type="id" name=', open(values).read())
    open(values, "w").write(re.sub(r'\s*<attr name="android:lStar"/>', "", text))

os.makedirs(gen, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-A", capacitor + "/assets", "-J", gen, "-F", target + "/resources.ap_",
           "--custom-package", "com.getcapacitor.android", "--extra-packages", ":".join(packages)]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

L_STAR = 0x01010647
for r_java in glob.glob(gen + "/**/R.java", recursive=True):
    text = open(r_java).read()
    found = re.search(r"int\[\] ColorStateListItem = \{([^}]*)\}", text)
    if not found:
        continue
    ids = sorted([int(i, 16) for i in re.findall(r"0x[0-9a-f]+", found.group(1))] + [L_STAR])
    at = ids.index(L_STAR)
    text = text.replace(found.group(1), ", ".join("0x%08x" % i for i in ids))
    text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                  lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)) + ";", text)
    text = text.replace("int ColorStateListItem_android_color",
                        "int ColorStateListItem_android_lStar = %d;\n"
                        "        public static final int ColorStateListItem_android_color" % at)
    open(r_java, "w").write(text)

os.makedirs(target + "/classes/com/android/tools", exist_ok=True)
with open(target + "/classes/com/android/tools/test_config.properties", "w") as config:
    config.write("android_resource_apk=%s/resources.ap_\n" % target)
    config.write("android_merged_manifest=%s/src/main/AndroidManifest.xml\n" % os.getcwd())
    config.write("android_merged_assets=%s/assets\n" % capacitor)
    config.write("android_custom_package=app.telmeno.pos\n")
