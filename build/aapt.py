#!/usr/bin/env python3
"""Android resources for the Maven build (see README): called as aapt.py <project dir> <build dir> <framework-res.apk>.

1. Unpacks the AARs that Maven copied (target/aars/*.aar) and copies each one's res/ to target/aar-res/, rewritten so that Debian's aapt 10 takes it:
   <id name="x"/> -> <item type="id" name="x"/>; in <declare-styleable> no format on android: attrs and no repeated
   attr; "@id/ -> "@+id/ in layouts.
2. Runs aapt once: R.java for the app and each library package (one set of ids), and the resource apk.
3. Writes BuildConfig.java and Robolectric's test_config.properties.
4. Unpacks the AARs' classes.jar (and libs/*.jar) into <build dir>/aar-classes (test AARs into test-classes); the
   build copies them beside the app's classes once it has compiled.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]
gen = os.path.join(target, 'generated-sources', 'r')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
app_res = os.path.join(base, 'src', 'main', 'res')
PACKAGE = 'com.zenvolix.bestlink'
BUILD_CONFIG = {'APPLICATION_ID': '"com.zenvolix.bestlink"', 'BUILD_TYPE': '"debug"', 'DEBUG': 'true',
                'VERSION_CODE': '31', 'VERSION_NAME': '"1.0.0"',
                # Placeholders: the real keys belong to the app's operator and are not in this repository.
                'APP_ID': '"placeholder-app-id"', 'APP_SECRET': '"placeholder-app-secret"'}


def aars(folder):
    """Unpacks each .aar that Maven copied into folder (once) and returns the unpacked folders."""
    if not os.path.isdir(folder):
        return []
    out = []
    for f in sorted(os.listdir(folder)):
        if f.endswith('.aar'):
            dest = os.path.join(folder, f[:-4])
            if not os.path.isdir(dest):
                with zipfile.ZipFile(os.path.join(folder, f)) as z:
                    z.extractall(dest)
            out.append(dest)
    return out


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        seen, out = set(), []
        for line in re.split(r'(<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>)', m.group(0), flags=re.S):
            a = re.match(r'<attr\b[^>]*\bname="([^"]+)"', line)
            if a:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
                if a.group(1).startswith('android:'):
                    line = re.sub(r'\s+format="[^"]*"', '', line)
            out.append(line)
        return ''.join(out)
    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)


def copy_res(aar, out):
    src = os.path.join(aar, 'res')
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        dest_root = os.path.join(out, os.path.relpath(root, src))
        os.makedirs(dest_root, exist_ok=True)
        for f in files:
            path, dest = os.path.join(root, f), os.path.join(dest_root, f)
            if f.endswith('.xml') and (folder.startswith('values') or folder.startswith('layout')):
                with open(path, encoding='utf-8') as h:
                    text = h.read()
                text = rewrite_values(text) if folder.startswith('values') else text.replace('"@id/', '"@+id/')
                with open(dest, 'w', encoding='utf-8') as h:
                    h.write(text)
            else:
                shutil.copyfile(path, dest)


# Support-library names that un-jetified AARs (SmartRefreshLayout) still use, and their AndroidX names: what Jetifier
# does in a Gradle build, for the names those AARs need.
JETIFY = [(b'android/support/annotation/', b'androidx/annotation/'),
          (b'android/support/design/widget/AppBarLayout', b'com/google/android/material/appbar/AppBarLayout'),
          (b'android/support/design/widget/CoordinatorLayout', b'androidx/coordinatorlayout/widget/CoordinatorLayout'),
          (b'android/support/v4/content/', b'androidx/core/content/'),
          (b'android/support/v4/view/ViewPager', b'androidx/viewpager/widget/ViewPager'),
          (b'android/support/v4/view/', b'androidx/core/view/'),
          (b'android/support/v4/widget/NestedScrollView', b'androidx/core/widget/NestedScrollView'),
          (b'android/support/v7/widget/RecyclerView', b'androidx/recyclerview/widget/RecyclerView')]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def jetify(data):
    """Renames the support-library classes in a class file's constant pool."""
    count = int.from_bytes(data[8:10], 'big')
    out, i, index = [data[:10]], 10, 1
    while index < count:
        tag = data[i]
        if tag == 1:
            length = int.from_bytes(data[i + 1:i + 3], 'big')
            text = data[i + 3:i + 3 + length]
            for old, new in JETIFY:
                text = text.replace(old, new)
            out.append(bytes([1]) + len(text).to_bytes(2, 'big') + text)
            i += 3 + length
        else:
            out.append(data[i:i + 1 + SIZES[tag]])
            i += 1 + SIZES[tag]
        index += 2 if tag in (5, 6) else 1
    out.append(data[i:])
    return b''.join(out)


def unpack_classes(aar, dest):
    jars = [os.path.join(aar, 'classes.jar')]
    libs = os.path.join(aar, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n)])
                for n in z.namelist():
                    if n.endswith('.class') and not n.startswith('android/support/'):
                        data = z.read(n)
                        if b'android/support/' in data:
                            with open(os.path.join(dest, n), 'wb') as h:
                                h.write(jetify(data))


def main():
    res_dirs, packages = [], []
    shutil.rmtree(os.path.join(target, 'aar-res'), ignore_errors=True)
    for aar in aars(os.path.join(target, 'aars')):
        with open(os.path.join(aar, 'AndroidManifest.xml'), encoding='utf-8') as h:
            packages.append(re.search(r'package="([^"]+)"', h.read()).group(1))
        if os.path.isdir(os.path.join(aar, 'res')) and os.listdir(os.path.join(aar, 'res')):
            out = os.path.join(target, 'aar-res', os.path.basename(aar))
            copy_res(aar, out)
            res_dirs.append(out)
        unpack_classes(aar, os.path.join(target, 'aar-classes'))
    for aar in aars(os.path.join(target, 'test-aars')):
        unpack_classes(aar, os.path.join(target, 'test-classes'))

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', app_res]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', framework, '-J', gen, '-F', apk]
    extra = sorted(set(p for p in packages if p != PACKAGE))
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)

    folder = os.path.join(gen, *PACKAGE.split('.'))
    with open(os.path.join(folder, 'BuildConfig.java'), 'w', encoding='utf-8') as h:
        h.write('package %s;\n\npublic final class BuildConfig {\n' % PACKAGE)
        for k, v in BUILD_CONFIG.items():
            kind = 'boolean' if v in ('true', 'false') else 'int' if v.isdigit() else 'String'
            h.write('    public static final %s %s = %s;\n' % (kind, k, v))
        h.write('}\n')

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as h:
        h.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (apk, manifest, PACKAGE))


main()
