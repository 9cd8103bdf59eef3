#!/usr/bin/env python3
"""Resolve AndroidX dependencies the way Gradle would (highest requested version wins,
POM <dependencyManagement> acts as a constraint), snap every version to one that
Maven Central actually serves, and write the flat result into pom.xml between
<!-- BEGIN AAR LOCK --> and <!-- END AAR LOCK --> markers.

Why: androidx POMs use exact ranges ([2.6.1]) that Maven's nearest-wins cannot
reconcile, refer to AARs as type jar, and Central mirrors only some androidx versions.

Input: tools/aar-deps.txt, lines "scope group:artifact:version" (scope compile|test).
Needs only mvn (fetches POMs + maven-metadata into ~/.m2 in batches). Run it when
you change a version; commit the pom it writes. The normal build never runs it.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
from collections import defaultdict

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.path.expanduser("~/.m2/repository")
NS = {"m": "http://maven.apache.org/POM/4.0.0"}
FORCED = {  # ga -> version; these never go through the walk
}
SKIP = {("org.jetbrains.kotlin", "kotlin-stdlib-common")}  # no jar since Kotlin 2.x: classes are in kotlin-stdlib
TRAVERSE = lambda g: (g.startswith(("androidx.", "com.google.firebase", "com.google.android.", "io.coil-kt", "com.google.accompanist"))
                      or g == "org.jetbrains.kotlinx")


def vkey(v):
    m = re.match(r"^(\d+(?:\.\d+)*)(?:-(alpha|beta|rc|dev)(\d+))?", v)
    if not m:
        return ((0,), 0, 0)
    nums = tuple(int(x) for x in m.group(1).split("."))
    nums = nums + (0,) * (4 - len(nums))
    q = {"dev": 0, "alpha": 1, "beta": 2, "rc": 3, None: 9}[m.group(2)]
    return (nums, q, int(m.group(3) or 0))


def is_pre(v):
    return vkey(v)[1] != 9


def clean(v):
    v = v.strip()
    if v.startswith("["):
        v = v.strip("[]()").split(",")[0].strip()
    return v


def pom_file(g, a, v):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")


def meta_file(g, a):
    return os.path.join(M2, g.replace(".", "/"), a, "maven-metadata-central.xml")


def mvn_fetch(deps):
    """deps: list of (g, a, version-or-range). Downloads their POMs (and metadata for ranges)."""
    if not deps:
        return
    body = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in deps)
    d = tempfile.mkdtemp(prefix="aarlock")
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
                f'<dependencies>{body}</dependencies></project>')
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                   stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def served(g, a):
    f = meta_file(g, a)
    if not os.path.exists(f):
        return []
    return [e.text for e in ET.parse(f).getroot().iter("version")]


_pom_cache = {}


def read_pom(g, a, v):
    key = (g, a, v)
    if key in _pom_cache:
        return _pom_cache[key]
    f = pom_file(g, a, v)
    if not os.path.exists(f):
        return None
    r = ET.parse(f).getroot()
    packaging = (r.findtext("m:packaging", default="jar", namespaces=NS) or "jar").strip()
    deps, cons = [], []
    for d in r.findall("m:dependencies/m:dependency", NS):
        scope = d.findtext("m:scope", default="compile", namespaces=NS)
        if scope not in ("compile", "runtime") or d.findtext("m:optional", default="false", namespaces=NS) == "true":
            continue
        deps.append((d.findtext("m:groupId", namespaces=NS), d.findtext("m:artifactId", namespaces=NS),
                     clean(d.findtext("m:version", default="", namespaces=NS))))
    for d in r.findall("m:dependencyManagement/m:dependencies/m:dependency", NS):
        cons.append((d.findtext("m:groupId", namespaces=NS), d.findtext("m:artifactId", namespaces=NS),
                     clean(d.findtext("m:version", default="", namespaces=NS))))
    _pom_cache[key] = (packaging, deps, cons)
    return _pom_cache[key]


def main():
    roots = []  # (scope, g, a, v)
    for line in open(os.path.join(ROOT, "tools", "aar-deps.txt")):
        line = line.split("#")[0].strip()
        if not line:
            continue
        scope, gav = line.split()
        g, a, v = gav.split(":")
        roots.append((scope, g, a, v))
    for line in open(os.path.join(ROOT, "tools", "aar-deps.txt")):
        m = re.match(r"#\s*force\s+(\S+):(\S+):(\S+)", line)
        if m:
            FORCED[(m.group(1), m.group(2))] = m.group(3)

    requested = defaultdict(set)
    for s, g, a, v in roots:
        requested[(g, a)].add(v)
    have_meta = set()
    chosen = {}
    for it in range(40):
        # fetch metadata for every androidx ga we know, POMs for every chosen version
        need_meta = [ga for ga in requested if TRAVERSE(ga[0]) and ga not in have_meta and not os.path.exists(meta_file(*ga))]
        mvn_fetch([(g, a, "[0,)") for g, a in need_meta])
        have_meta.update(requested)

        def pick(ga):
            if ga in FORCED:
                return FORCED[ga]
            want = max(requested[ga], key=vkey)
            if not TRAVERSE(ga[0]):
                return want
            sv = served(*ga)
            if want in sv:
                return want
            up = sorted((x for x in sv if vkey(x) >= vkey(want) and (not is_pre(x) or is_pre(want))), key=vkey)
            if up:
                return up[0]
            down = sorted((x for x in sv if not is_pre(x)), key=vkey)
            if down:
                print(f"WARN {ga[0]}:{ga[1]} nothing >= {want} served; taking {down[-1]}", file=sys.stderr)
                return down[-1]
            return want  # metadata not fetched yet (new this round)

        new_chosen = {ga: pick(ga) for ga in requested}
        missing = [(g, a, v) for (g, a), v in new_chosen.items() if TRAVERSE(g) and read_pom(g, a, v) is None]
        mvn_fetch(missing)
        # walk
        scope_of = {}
        walked = set()
        stack = [((g, a), s) for s, g, a, v in roots]
        while stack:
            ga, s = stack.pop()
            if ga in scope_of and (scope_of[ga] == "compile" or s == "test") and ga in walked:
                continue
            scope_of[ga] = s
            walked.add(ga)
            if not TRAVERSE(ga[0]) or ga not in new_chosen:
                continue  # newly seen: chosen and walked next round
            p = read_pom(ga[0], ga[1], new_chosen[ga])
            if p is None:
                print(f"WARN no pom for {ga} {new_chosen[ga]}", file=sys.stderr)
                continue
            for dg, da, dv in p[1]:
                if dv:
                    requested[(dg, da)].add(dv)
                stack.append(((dg, da), s))
        # constraints (Gradle treats POM dependencyManagement of Gradle-published modules as constraints)
        for ga in list(scope_of):
            if not TRAVERSE(ga[0]) or ga not in new_chosen:
                continue
            p = read_pom(ga[0], ga[1], new_chosen[ga])
            if p:
                for cg, ca, cv in p[2]:
                    if (cg, ca) in scope_of and cv:
                        requested[(cg, ca)].add(cv)
        final = {ga: pick(ga) for ga in requested if ga in scope_of}
        if final == chosen:
            break
        chosen = final
        print(f"round {it}: {len(chosen)} modules", file=sys.stderr)

    out = []
    for (g, a), v in sorted(chosen.items()):
        s = scope_of[(g, a)]
        if (g, a) in SKIP:
            continue
        if TRAVERSE(g):
            pk, deps, _ = read_pom(g, a, v)
            # KMP root modules (ui -> ui-android, collection -> collection-jvm) carry no artifact of their own
            if any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _ in deps):
                continue
            typ = "aar" if pk == "aar" else "jar"
            out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"{'<type>aar</type>' if typ == 'aar' else ''}{'<scope>test</scope>' if s == 'test' else ''}"
                       f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
        else:
            out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"{'<scope>test</scope>' if s == 'test' else ''}</dependency>")
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    block = "<!-- BEGIN AAR LOCK (generated by tools/aarlock.py from tools/aar-deps.txt) -->\n" + "\n".join(out) + "\n    <!-- END AAR LOCK -->"
    pom2 = re.sub(r"<!-- BEGIN AAR LOCK.*?<!-- END AAR LOCK -->", lambda m: block, pom, flags=re.S)
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom2)
    print(f"wrote {len(out)} dependencies", file=sys.stderr)


if __name__ == "__main__":
    main()
