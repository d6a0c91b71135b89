#!/usr/bin/env python3
"""usage: sync-tree.py <src dir> <dest dir> [list file]
Make <dest dir> a copy of <src dir>, without the files named in the list (paths relative to <src dir>).
Files whose content is unchanged are left alone (mtime kept), so the compiler's stale check still works."""
import os, sys, shutil, filecmp
src, dst = sys.argv[1], sys.argv[2]
skip = set()
if len(sys.argv) > 3:
    skip = {l.strip().lstrip('./') for l in open(sys.argv[3]) if l.strip()}
want = set()
if os.path.isdir(src):
    for d, _, fs in os.walk(src):
        for f in fs:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel not in skip:
                want.add(rel)
missing = skip - want - {r for r in skip if os.path.exists(os.path.join(src, r))}
for r in sorted(missing):
    print(f'sync-tree: leave-out entry not found: {r}', file=sys.stderr)
os.makedirs(dst, exist_ok=True)
for d, _, fs in os.walk(dst, topdown=False):
    for f in fs:
        p = os.path.join(d, f)
        if os.path.relpath(p, dst) not in want:
            os.remove(p)
    if d != dst and not os.listdir(d):
        os.rmdir(d)
for rel in want:
    s, t = os.path.join(src, rel), os.path.join(dst, rel)
    if os.path.exists(t) and filecmp.cmp(s, t, shallow=False):
        continue
    os.makedirs(os.path.dirname(t), exist_ok=True)
    shutil.copyfile(s, t)
