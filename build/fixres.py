"""Rewrites AAR resources that Debian's aapt (the older linker, API 29) cannot read: android:lStar
(kept as a local attr so that the R field the library reads exists), <id> tags, <macro> values,
fractions written as <dimen>, formats given to android: attributes, @id/ before its @+id/ in a
layout, attributes listed twice in one declare-styleable."""
import re, sys, pathlib

root = pathlib.Path(sys.argv[1])
files = list(root.glob('*/res/**/*.xml'))
macros = {}
lstar = None
for f in files:
    s = f.read_text(encoding='utf-8')
    for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', s, re.S):
        macros[m.group(1)] = m.group(2).strip()
for f in files:
    s = o = f.read_text(encoding='utf-8')
    s = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', s, flags=re.S)
    for _ in range(3):
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
    s = re.sub(r'\s*android:lStar="[^"]*"', '', s)
    s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
    s = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', s)
    if f.parent.name.startswith('layout'):
        s = s.replace('"@id/', '"@+id/')
    s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr name="([^"]+)"', line)
            if a and a.group(1) in seen and line.strip().endswith('/>'):
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return '\n'.join(out)
    s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, s, flags=re.S)
    if s != o:
        f.write_text(s, encoding='utf-8')
    if 'name="android_lStar"' in s and not lstar:
        lstar = f.parent / 'lstar.xml'
        lstar.write_text('<resources><attr name="android_lStar" format="float"/></resources>\n')
