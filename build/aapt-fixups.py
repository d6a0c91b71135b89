#!/usr/bin/env python3
"""Rewrite unpacked AAR res/ trees (made for aapt2) so that aapt v1 + an older framework-res accept them.
usage: aapt-fixups.py <known-android-attrs.txt> <res dir>...
 - values: <id name="x"/> -> <item type="id" name="x"/>
 - values: duplicate <attr name="..."/> inside one <declare-styleable> dropped
 - values: <attr name="android:X"/> and <item name="android:X"> for X unknown to the framework dropped
 - other xml: android:X="..." attributes for X unknown to the framework dropped; @id/ -> @+id/"""
import sys, os, re
known=set(open(sys.argv[1]).read().split())
stats={}
def bump(k): stats[k]=stats.get(k,0)+1
ID=re.compile(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)')
STY=re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)',re.S)
SCATTR=re.compile(r'<attr\b([^>]*?)/>')
XATTR=re.compile(r'\s+android:([A-Za-z0-9_]+)="[^"]*"')
ITEM_AND=re.compile(r'<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>.*?</item>\s*',re.S)
def attrname(a):
    m=re.search(r'name="([^"]+)"',a); return m.group(1) if m else None
def fix_block(m):
    seen=set()
    def one(t):
        n=attrname(t.group(1))
        if n is None: return t.group(0)
        if n in seen: bump('dup-styleable-attr'); return ''
        seen.add(n)
        if n.startswith('android:'):
            if n[8:] not in known: bump('unknown-android-attr:'+n); return ''
            if 'format=' in t.group(1): bump('android-attr-format'); return f'<attr name="{n}"/>'
        return t.group(0)
    return m.group(1)+SCATTR.sub(one,m.group(2))+m.group(3)
def fix_values(p):
    s=open(p,encoding='utf-8').read(); o=s
    s=ID.sub(lambda m:(bump('id-tag'),f'<item type="id" name="{m.group(1)}"/>')[1],s)
    s=STY.sub(fix_block,s)
    s=ITEM_AND.sub(lambda m:m.group(0) if m.group(1) in known else (bump('unknown-android-item:'+m.group(1)),'')[1],s)
    if s!=o: open(p,'w',encoding='utf-8').write(s)
def fix_other(p):
    s=open(p,encoding='utf-8').read(); o=s
    def rep(m):
        if m.group(1) in known: return m.group(0)
        bump('unknown-android-xmlattr:'+m.group(1)); return ''
    s=XATTR.sub(rep,s)
    if '/layout' in os.path.dirname(p):
        s2=s.replace('"@id/','"@+id/')
        if s2!=s: bump('layout-@id'); s=s2
    if s!=o: open(p,'w',encoding='utf-8').write(s)
for root in sys.argv[2:]:
    for d,_,fs in os.walk(root):
        for f in fs:
            if not f.endswith('.xml'): continue
            p=os.path.join(d,f)
            (fix_values if os.path.basename(d).startswith('values') else fix_other)(p)
for k,v in sorted(stats.items()): print(f'aapt-fixups: {k} x{v}')
