#!/usr/bin/env python3
"""Finds which sources compile, outside Maven: kotlinc, then javac, each time leaving out the files that
fail, until what is left compiles. Used by .ci/check (a helper's question: do these files compile beside
the build?) and by .ci/sweep (which files are in the build: it rewrites not-in-build.txt).

  compile.py --out DIR [--classpath EXTRA] [--errors N] [--report FILE] SOURCE...
"""
import argparse, glob, os, re, shutil, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.path.expanduser("~/.m2/repository")
KOTLIN = "2.2.10"
LOMBOK = os.path.join(M2, "org/projectlombok/lombok/1.18.34/lombok-1.18.34.jar")


def kotlin_compiler_cp():
    jars = ["org/jetbrains/kotlin/kotlin-compiler-embeddable/%s/kotlin-compiler-embeddable-%s.jar",
            "org/jetbrains/kotlin/kotlin-stdlib/%s/kotlin-stdlib-%s.jar",
            "org/jetbrains/kotlin/kotlin-script-runtime/%s/kotlin-script-runtime-%s.jar",
            "org/jetbrains/kotlin/kotlin-daemon-embeddable/%s/kotlin-daemon-embeddable-%s.jar"]
    cp = [os.path.join(M2, j % (KOTLIN, KOTLIN)) for j in jars]
    cp += glob.glob(os.path.join(M2, "org/jetbrains/kotlin/kotlin-reflect/1.6.10/*.jar"))
    cp += glob.glob(os.path.join(M2, "org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar"))
    cp += glob.glob(os.path.join(M2, "org/jetbrains/intellij/deps/trove4j/*/*.jar"))
    cp += glob.glob(os.path.join(M2, "org/jetbrains/annotations/13.0/*.jar"))
    return ":".join(cp)


ERR = re.compile(r"^(?:e: )?(?:file://)?([^:\s]+\.(?:kt|java)):(\d+)(?::\d+)?:? (?:error: )?(.*)$")


def errors_by_file(output, staged):
    """Maps each failing source (its original path) to its error lines."""
    result = {}
    lines = output.splitlines()
    for i, line in enumerate(lines):
        m = ERR.match(line)
        if not m or "warning:" in line[:200] and "error" not in line[:200]:
            continue
        if line.startswith("w: "):
            continue
        path = staged.get(os.path.abspath(m.group(1)), m.group(1))
        msg = m.group(3)
        for extra in lines[i + 1:i + 5]:
            if extra.strip().startswith(("symbol:", "location:")):
                msg += " [" + extra.strip() + "]"
        result.setdefault(path, []).append("%s:%s: %s" % (os.path.relpath(path, ROOT), m.group(2), msg))
    return result


def run(cmd, log):
    r = subprocess.run(cmd, capture_output=True, text=True)
    with open(log, "a") as f:
        f.write(" ".join(cmd[:3]) + "\n" + r.stdout + r.stderr)
    return r.returncode, r.stdout + r.stderr


_TEXT = {}


def _info(src):
    """(package, top-level class names, text) of a source file."""
    if src not in _TEXT:
        text = open(src, encoding="utf-8", errors="replace").read()
        # names in comments and string literals are no dependency
        text = re.sub(r'/\*.*?\*/|//[^\n]*|"(?:\\.|[^"\\\n])*"', " ", text, flags=re.S)
        m = re.search(r"^\s*package\s+([\w.]+)", text, re.M)
        names = {os.path.splitext(os.path.basename(src))[0]}
        if src.endswith(".kt"):
            names |= set(re.findall(r"^(?:[a-z]+\s+)*(?:class|interface|object)\s+(\w+)", text, re.M))
        _TEXT[src] = (m.group(1) if m else "", names, text)
    return _TEXT[src]


def _dependents(current, dropped, fixed):
    """Files of `current` that name a class of a dropped file that they can see (same package or imported):
    they would fail in the next round, so they go now."""
    gone = {}
    for d in dropped:
        pkg, names, _ = _info(d)
        for n in names:
            gone.setdefault(n, set()).add(pkg)
    result, todo = set(), [s for s in current if s not in fixed and s not in dropped]
    while gone:
        new = {}
        pattern = re.compile(r"\b(" + "|".join(sorted(gone)) + r")\b")
        for s in todo:
            if s in result:
                continue
            pkg, _, text = _info(s)
            for n in set(pattern.findall(text)):
                if any(p == pkg or re.search(r"^import\s+" + re.escape(p) + r"\.(\*|" + n + r")\b", text, re.M)
                       for p in gone[n]):
                    result.add(s)
                    spkg, snames, _ = _info(s)
                    for m in snames:
                        new.setdefault(m, set()).add(spkg)
                    break
        gone = new
    return result


def compile_all(sources, out, classpath, workdir, log=print, fixed=()):
    """Returns (compiling sources, {failing source: [errors]}). `fixed` sources are never dropped."""
    failing = {}
    current = sorted(set(sources))
    fixed = set(fixed)
    round_no = 0
    pending, retried = set(), 0
    while True:
        round_no += 1
        staged = {os.path.abspath(s): s for s in current}
        shutil.rmtree(out, ignore_errors=True)
        kout, jout = os.path.join(out), os.path.join(workdir, "kotlin-classes")
        shutil.rmtree(jout, ignore_errors=True)
        os.makedirs(out)
        kts = [s for s in current if s.endswith(".kt")]
        javas = [s for s in current if s.endswith(".java")]
        bad = {}
        if kts:
            argfile = os.path.join(workdir, "kotlin.args")
            with open(argfile, "w") as f:
                f.write("\n".join(['"%s"' % os.path.abspath(s) for s in current]))
            cmd = ["java", "-Xmx4g", "-Xss8m", "-cp", kotlin_compiler_cp(), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
                   "-no-stdlib", "-no-reflect", "-nowarn", "-Xnullability-annotations=@android.annotation:ignore", "-jvm-target", "17", "-Xjdk-release=17",
                   "-classpath", classpath, "-d", jout, "@" + argfile]
            rc, output = run(cmd, os.path.join(workdir, "log.txt"))
            bad = errors_by_file(output, staged)
            if rc != 0 and not bad:
                sys.exit("kotlinc failed without file errors:\n" + output[-3000:])
        if not bad and javas:
            argfile = os.path.join(workdir, "javac.args")
            with open(argfile, "w") as f:
                f.write("\n".join(['"%s"' % os.path.abspath(s) for s in javas]))
            cmd = ["javac", "-J-Xmx4g", "-J-Xss8m", "--release", "17", "-processorpath", LOMBOK, "-nowarn", "-Xmaxerrs", "100000",
                   "-encoding", "UTF-8", "-implicit:none", "-cp", jout + ":" + classpath, "-d", out, "@" + argfile]
            rc, output = run(cmd, os.path.join(workdir, "log.txt"))
            bad = errors_by_file(output, staged)
            if rc != 0 and not bad:
                sys.exit("javac failed without file errors:\n" + output[-3000:])
        bad = {k: v for k, v in bad.items() if k in set(current)}
        dropped = [k for k in bad if k not in fixed]
        log("round %d: %d sources, %d kotlin, %d failing" % (round_no, len(current), len(kts), len(bad)))
        if not bad and pending and retried < 1:
            # files left out only for their dependencies get one more try
            current = sorted(set(current) | pending)
            for p in pending:
                failing.pop(p, None)
            pending = set()
            retried += 1
            continue
        if not bad:
            if os.path.isdir(jout):
                subprocess.run(["cp", "-r", jout + "/.", out], check=True)
            return current, failing
        if not dropped:
            failing.update(bad)
            sys.exit("files that must compile fail:\n" + "\n".join(e for v in bad.values() for e in v[:5]))
        failing.update({k: bad[k] for k in dropped})
        current = [s for s in current if s not in bad]
        deps = _dependents(current, set(dropped), fixed)
        for d in deps:
            failing[d] = ["%s: depends on a file that fails (left out with it)" % os.path.relpath(d, ROOT)]
        pending |= deps
        current = [s for s in current if s not in deps]
