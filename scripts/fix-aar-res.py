#!/usr/bin/env python3
"""Rewrite AAR values XML (written for aapt2) into a form Debian's aapt1 accepts.
Usage: fix-aar-res.py RES_DIR...   (edits files in place)"""
import re, sys, pathlib

ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>|<id\s+name="([^"]+)"\s*>\s*</id>')
ANDROID_ATTR_FORMAT = re.compile(r'<attr(\s[^>]*?)?\sformat="[^"]*"([^>]*name="android:[^"]+"[^>]*)>|<attr(\s[^>]*name="android:[^"]+"[^>]*?)\sformat="[^"]*"([^>]*)>')

def fix_android_attr(m):
    s = m.group(0)
    return re.sub(r'\sformat="[^"]*"', '', s)

def fix(text):
    text = ID_TAG.sub(lambda m: '<item type="id" name="%s"/>' % (m.group(1) or m.group(2)), text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', fix_android_attr, text)
    return text

FWD_ID = re.compile(r'"@id/')

def fix_xml_file(text):
    # aapt1 rejects forward references (@id/x used above the @+id/x that declares it): declare on use
    return FWD_ID.sub('"@+id/', text)

for res in sys.argv[1:]:
    for f in pathlib.Path(res).glob('*/*.xml'):
        t = f.read_text(encoding='utf-8')
        n = fix(t) if f.parent.name.startswith('values') else fix_xml_file(t)
        if n != t:
            f.write_text(n, encoding='utf-8')
