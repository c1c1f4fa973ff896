#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes where
javac and surefire already look (target/classes), makes their res readable by Debian's aapt
(API 29 framework), compiles the app's and the libraries' res and assets into target/app.ap_ with
the R class com.news.mma.R, writes each library's R from the app's ids, and points Robolectric at
the .ap_ through com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
AARS = os.path.join(TARGET, 'aars')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
CLASSES = os.path.join(TARGET, 'classes')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
APK = os.path.join(TARGET, 'app.ap_')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
R_PACKAGE = 'com.news.mma'
APPLICATION_ID = 'com.greenstreamapps.boxingnews'
# Framework attributes newer than the API 29 framework that aapt knows; the library code still
# reads their styleable indexes.
NEWER_FRAMEWORK_ATTRS = {'lStar': 0x01010647}


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    if os.path.isdir(out):
        return out
    tmp = out + '.tmp'
    shutil.rmtree(tmp, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(tmp)
    res = os.path.join(tmp, 'res')
    if os.path.isdir(res):
        fix_res(res)
    os.rename(tmp, out)
    return out


def extract_classes(lib):
    jars = [os.path.join(lib, 'classes.jar')] + glob.glob(os.path.join(lib, 'libs', '*.jar'))
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.endswith('/') and not entry.startswith('META-INF/'):
                        z.extract(entry, CLASSES)


def fix_res(res):
    """Rewrites the parts of newer library res that aapt 10 refuses."""
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, folder))
    macros = {}
    values = glob.glob(os.path.join(res, 'values*', '*.xml'))
    for path in values:
        text = read(path)
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = read(path)
        new = text
        if macros:
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith('values'):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
            for attr in NEWER_FRAMEWORK_ATTRS:
                new = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, '', new)
                new = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % attr, '', new)
        else:
            for attr in NEWER_FRAMEWORK_ATTRS:
                new = re.sub(r'\s+android:%s="[^"]*"' % attr, '', new)
            if folder.startswith('layout'):
                new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def parse_symbols(path):
    """Reads an R.txt: {(type, name): value} with int[] values kept as lists."""
    symbols = {}
    for line in read(path).splitlines():
        parts = line.split(' ', 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if kind == 'int[]':
            symbols[(rtype, name)] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
        else:
            symbols[(rtype, name)] = int(value, 0)
    return symbols


def styleable_attrs(symbols, styleable):
    """The (attribute field suffix, id) pairs of a styleable, in index order."""
    ids = symbols.get(('styleable', styleable), [])
    attrs = [None] * len(ids)
    prefix = styleable + '_'
    for (rtype, name), value in symbols.items():
        if rtype == 'styleable' and name.startswith(prefix) and isinstance(value, int) \
                and value < len(ids) and attrs[value] is None and name[len(prefix):]:
            attrs[value] = (name[len(prefix):], ids[value])
    return [a for a in attrs if a]


def write_library_r(package, lib_symbols, app):
    lines = ['package %s;' % package, '', 'public final class R {']
    by_type = {}
    for (rtype, name) in lib_symbols:
        by_type.setdefault(rtype, []).append(name)
    for rtype in sorted(by_type):
        lines.append('    public static final class %s {' % rtype)
        if rtype == 'styleable':
            for name in sorted(n for n in by_type[rtype] if isinstance(lib_symbols[(rtype, n)], list)):
                attrs = styleable_attrs(app, name)
                known = {a for a, _ in attrs}
                for field in by_type[rtype]:
                    if field.startswith(name + '_android_'):
                        attr = field[len(name) + 9:]
                        if attr in NEWER_FRAMEWORK_ATTRS and ('android_' + attr) not in known:
                            attrs.append(('android_' + attr, NEWER_FRAMEWORK_ATTRS[attr]))
                attrs.sort(key=lambda a: a[1])
                lines.append('        public static final int[] %s = { %s };'
                             % (name, ', '.join('0x%08x' % i for _, i in attrs)))
                for index, (attr, _) in enumerate(attrs):
                    if (rtype, name + '_' + attr) in lib_symbols:
                        lines.append('        public static final int %s_%s = %d;' % (name, attr, index))
        else:
            for name in sorted(by_type[rtype]):
                value = app.get((rtype, name))
                if isinstance(value, int):
                    lines.append('        public static final int %s = 0x%08x;' % (name, value))
        lines.append('    }')
    lines.append('}')
    out = os.path.join(GEN, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    os.makedirs(UNPACKED, exist_ok=True)
    os.makedirs(CLASSES, exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libs = [unpack(aar) for aar in sorted(glob.glob(os.path.join(AARS, '*.aar')))]
    for lib in libs:
        extract_classes(lib)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-F', APK, '-J', GEN, '--output-text-symbols', TARGET,
           '--custom-package', R_PACKAGE, '--rename-manifest-package', APPLICATION_ID,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    app_r = os.path.join(GEN, *R_PACKAGE.split('.'), 'R.java')
    os.makedirs(os.path.dirname(app_r), exist_ok=True)
    os.replace(os.path.join(GEN, 'R.java'), app_r)
    app = parse_symbols(os.path.join(TARGET, 'R.txt'))
    packages = {}
    for lib in libs:
        rtxt = os.path.join(lib, 'R.txt')
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"', read(manifest)).group(1)
        if package != R_PACKAGE:
            packages.setdefault(package, {}).update(parse_symbols(rtxt))
    for package, symbols in packages.items():
        write_library_r(package, symbols, app)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % APK)


if __name__ == '__main__':
    main()
