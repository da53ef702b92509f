#!/usr/bin/env python3
"""Copy the classes of unpacked AARs (classes.jar, libs/*.jar) into one class directory.
Usage: aar-classes.py OUT_DIR AAR_DIR...
- META-INF/*.kotlin_module files are renamed <aar>__<name> so that two libraries whose modules
  share a name (e.g. rxlifecycle2 and rxlifecycle3 kotlin) keep both indexes of top-level functions;
- a .kotlin_module written by Kotlin newer than MAX_KOTLIN_METADATA (default 1.7) is dropped: the
  1.7 compiler can't read it (it only indexes top-level functions of that library);
- MANIFEST.MF, signatures and module-info.class are skipped."""
import os, sys, zipfile, struct, pathlib

out = pathlib.Path(sys.argv[1])
max_meta = tuple(int(x) for x in os.environ.get('MAX_KOTLIN_METADATA', '1.7').split('.'))
for aar in sys.argv[2:]:
    aar = pathlib.Path(aar)
    jars = [aar / 'classes.jar'] + sorted((aar / 'libs').glob('*.jar'))
    for jar in jars:
        if not jar.is_file():
            continue
        with zipfile.ZipFile(jar) as z:
            for info in z.infolist():
                n = info.filename
                if info.is_dir() or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class') \
                        or n.endswith(('.SF', '.RSA', '.DSA')):
                    continue
                data = z.read(info)
                if n.startswith('META-INF/') and n.endswith('.kotlin_module'):
                    if len(data) >= 12:
                        size, major, minor = struct.unpack('>iii', data[:12])
                        if (major, minor) > max_meta:
                            print(f'{aar.name}: dropping {n} (Kotlin metadata {major}.{minor})')
                            continue
                    n = f'META-INF/{aar.name}__{os.path.basename(n)}'
                dest = out / n
                dest.parent.mkdir(parents=True, exist_ok=True)
                dest.write_bytes(data)
