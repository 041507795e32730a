#!/usr/bin/env python3
"""Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied, packages
the app's and the libraries' resources with Debian's aapt (R classes for every library package,
the resource apk that Robolectric loads) and writes Robolectric's test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile

root, target = sys.argv[1], sys.argv[2]
aars = os.path.join(target, "aars")
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

# Attributes and values of API levels above framework-res.apk (API 29), which aapt cannot resolve.
framework_attrs = set(re.findall(r"attr/(\w+)", subprocess.run(
    ["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout))

def readable(text):
    def attr_ok(match):
        return match.group(1) in framework_attrs
    # Drop <item name="android:x"> and android:x="..." whose attribute the framework lacks.
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if attr_ok(m) else "", text)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*/>',
                  lambda m: m.group(0) if attr_ok(m) else "", text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if attr_ok(m) else "", text)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if attr_ok(m) else "", text)
    # aapt reads ids only in the <item type="id"> form.
    return re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    out = os.path.join(work, name[:-4])
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        aar.extractall(out)
    jar = os.path.join(out, "classes.jar")
    if os.path.exists(jar):
        with zipfile.ZipFile(jar) as classes_jar:
            classes_jar.extractall(classes)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        for dirpath, _, files in os.walk(res):
            # Qualifiers newer than API 29 are not read by aapt's framework either.
            version = re.search(r"-v(\d+)$", os.path.basename(dirpath))
            if version and int(version.group(1)) > 29:
                shutil.rmtree(dirpath)
                continue
            for file in files:
                if file.endswith(".xml"):
                    path = os.path.join(dirpath, file)
                    text = open(path, encoding="utf-8").read()
                    open(path, "w", encoding="utf-8").write(readable(text))
        res_dirs.append(res)

os.makedirs(gen)
apk = os.path.join(work, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(root, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
extra = sorted(set(packages) - {"com.norvitra.rmk.client"})
command += ["--extra-packages", ":".join(extra), "-J", gen, "-F", apk, "-A", os.path.join(root, "src/main/assets")]
subprocess.run(command, check=True)
# The committed R.java stays the app's own R class.
os.remove(os.path.join(gen, "com/norvitra/rmk/client/R.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as props:
    props.write(f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n")
    props.write(f"android_resource_apk={apk}\n")
    props.write(f"android_merged_assets={root}/src/main/assets\n")
    props.write("android_custom_package=com.norvitra.rmk.client\n")
