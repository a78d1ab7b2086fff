"""Rewrites AAPT2-only resource syntax found in AndroidX/Material AARs into what aapt v1 accepts.
Usage: filter_res.py <dir containing one res/ tree per library>"""
import os, re, sys
root = sys.argv[1]
import shutil
FW_API = 29   # /usr/share/android-framework-res/framework-res.apk
for d in os.listdir(root):
    for sub in os.listdir(os.path.join(root, d)):
        m = re.search(r'-v(\d+)$', sub)
        if m and int(m.group(1)) > FW_API:       # e.g. values-v31, color-v31: need API 30+ framework symbols
            shutil.rmtree(os.path.join(root, d, sub))
files = [os.path.join(dp, f) for dp, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
macros = {}
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'\s*<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>.*?</attr>)', re.S)
def dedupe(m):
    seen = set(); body = m.group(2)
    def one(a):
        if a.group(1) in seen: return ''          # aapt v1: 'Attribute ... has already been defined'
        seen.add(a.group(1)); return a.group(0)
    return m.group(1) + ATTR.sub(one, body) + m.group(3)
# framework attrs the AARs reference in <declare-styleable> but API 29 lacks (e.g. android:lStar, API 31):
# renamed to a same-named app attr 'android_X' -> the R field (ColorStateListItem_android_lStar) keeps its
# name, library code links, and at runtime the item simply has no such value (pre-API-31 behaviour).
fw_attrs = set(open(sys.argv[3]).read().split())
missing = set()
def fix_fw_attr(m):
    if m.group(2) in fw_attrs: return m.group(0)
    missing.add(m.group(2)); return m.group(1) + 'android_' + m.group(2) + m.group(3)
texts = {}
for f in files:
    t = open(f, encoding='utf-8').read()
    if os.path.basename(os.path.dirname(f)).startswith('values'):
        for n, v in MACRO.findall(t): macros[n] = v.strip()
        t = MACRO.sub('', t)                                            # <macro> is AAPT2-only
        t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)   # <id/> shorthand
        t = STYLEABLE.sub(lambda m: m.group(1) + re.sub(r'(<attr\b[^>]*?\bname=")android:(\w+)(")', fix_fw_attr, m.group(2)) + m.group(3), t)
        t = STYLEABLE.sub(dedupe, t)
        # aapt v1: 'Fraction types not allowed' in <dimen>30%</dimen>
        t = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([-\d.]+%p?)\s*</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        # aapt v1 treats <attr format=".." name="android:x"/> as a redefinition of a framework attr
        t = re.sub(r'<attr\b([^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]+")', r'<attr\1\2', t)
        t = re.sub(r'(<attr\b[^>]*?\bname="android:[^"]+"[^>]*?)\s+format="[^"]*"', r'\1', t)
    else:
        t = re.sub(r'"@id/', '"@+id/', t)        # aapt v1 rejects forward references to ids
    texts[f] = t
def expand(v, depth=0):
    return re.sub(r'@macro/([\w.]+)', lambda m: expand(macros[m.group(1)], depth + 1), v) if depth < 10 else v
for f, t in texts.items():
    t2 = re.sub(r'@macro/([\w.]+)', lambda m: expand(macros[m.group(1)]), t) if '@macro/' in t else t
    open(f, 'w', encoding='utf-8').write(t2)
print(f'filter_res: {len(files)} xml files, {len(macros)} macros inlined')

# ---- aapt v1 requires type id 0x01 to be 'attr' or empty ("First type is not attr!").
# The app pins attr elsewhere (0x03), so every other resource type is pinned here to a
# free type id >= 0x02 (one <public> per type, entry 0), leaving 0x01 empty.
app_public = sys.argv[2]
pinned = {t: int(i, 16) >> 16 & 0xff for t, i in re.findall(r'<public\s+type="(\w+)"\s+name="[^"]+"\s+id="(0x[0-9a-fA-F]+)"', open(app_public).read())}
VALUE_TAGS = {'string': 'string', 'attr': 'attr', 'style': 'style', 'dimen': 'dimen', 'color': 'color', 'integer': 'integer',
              'bool': 'bool', 'plurals': 'plurals', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
              'fraction': 'fraction', 'drawable': 'drawable'}
first = {}
for d in sorted(os.listdir(root)):
    for sub in sorted(os.listdir(os.path.join(root, d))):
        base = sub.split('-')[0]
        path = os.path.join(root, d, sub)
        if base == 'values':
            for f in sorted(os.listdir(path)):
                t = open(os.path.join(path, f), encoding='utf-8').read()
                for tag, attrs in re.findall(r'<([\w-]+)\s+([^>]*?)/?>', t):
                    if tag == 'item':
                        ty = re.search(r'type="(\w+)"', attrs)
                        if not ty: continue
                        ty = ty.group(1)
                    elif tag in VALUE_TAGS: ty = VALUE_TAGS[tag]
                    else: continue
                    n = re.search(r'name="([^"]+)"', attrs)
                    if n and ':' not in n.group(1): first.setdefault(ty, n.group(1))
        else:
            for f in sorted(os.listdir(path)):
                first.setdefault(base, f.split('.')[0])
used = set(pinned.values()); out = []
nxt = 2
for ty in sorted(first):
    if ty in pinned: continue
    while nxt in used: nxt += 1
    used.add(nxt)
    out.append(f'  <public type="{ty}" name="{first[ty]}" id="0x7f{nxt:02x}0000"/>')
os.makedirs(os.path.join(root, '_typepins', 'values'), exist_ok=True)
open(os.path.join(root, '_typepins', 'values', 'public_types.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(out) + '\n</resources>\n')
open(os.path.join(root, '_typepins', 'values', 'fw_compat_attrs.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join(f'  <attr name="android_{n}" format="float|integer|boolean|color|dimension|string|reference"/>\n' for n in sorted(missing)) + '</resources>\n')
print('filter_res: framework attrs missing from API 29, renamed android_X:', sorted(missing))
ids = re.findall(r'<public\s+type="id"\s+name="([^"]+)"', open(app_public).read())
open(os.path.join(root, '_typepins', 'values', 'ids.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join(f'  <item type="id" name="{n}"/>\n' for n in ids) + '</resources>\n')
print('filter_res: type pins:', ', '.join(o.split('"')[1] + '=' + o.split('"')[5][4:6] for o in out))
