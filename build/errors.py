#!/usr/bin/env python3
"""Prints the errors of the whole-tree compile (kotlinc.log, javac.log in the build folder) and a count per folder."""
import collections, os, re, sys

base, target = sys.argv[1:3]
counts, lines = collections.Counter(), []
for log in ('kotlinc.log', 'javac.log'):
    path = os.path.join(target, log)
    if not os.path.exists(path):
        continue
    for line in open(path, encoding='utf-8', errors='replace'):
        m = re.match(r'([^:\s]+\.(?:kt|java)):\d+(:\d+)?: error:', line)
        if m:
            lines.append(line.rstrip())
            counts[os.path.relpath(os.path.dirname(os.path.join(base, m.group(1))), base)] += 1
        elif line.startswith('error:'):
            lines.append(line.rstrip())
            counts['(no file)'] += 1
print('\n'.join(lines))
print('\n== errors per folder ==')
for folder, n in sorted(counts.items()):
    print('%6d  %s' % (n, folder))
print('%6d  total' % sum(counts.values()))
