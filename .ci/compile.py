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


def compile_all(sources, out, classpath, workdir, log=print, fixed=()):
    """Returns (compiling sources, {failing source: [errors]}). `fixed` sources are never dropped."""
    failing = {}
    current = sorted(set(sources))
    fixed = set(fixed)
    round_no = 0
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
            cmd = ["javac", "-J-Xmx4g", "-J-Xss8m", "--release", "17", "-proc:none", "-nowarn", "-Xmaxerrs", "100000",
                   "-encoding", "UTF-8", "-implicit:none", "-cp", classpath + ":" + jout, "-d", out, "@" + argfile]
            rc, output = run(cmd, os.path.join(workdir, "log.txt"))
            bad = errors_by_file(output, staged)
            if rc != 0 and not bad:
                sys.exit("javac failed without file errors:\n" + output[-3000:])
        bad = {k: v for k, v in bad.items() if k in set(current)}
        dropped = [k for k in bad if k not in fixed]
        log("round %d: %d sources, %d kotlin, %d failing" % (round_no, len(current), len(kts), len(bad)))
        if not bad:
            if os.path.isdir(jout):
                subprocess.run(["cp", "-r", jout + "/.", out], check=True)
            return current, failing
        if not dropped:
            failing.update(bad)
            sys.exit("files that must compile fail:\n" + "\n".join(e for v in bad.values() for e in v[:5]))
        failing.update({k: bad[k] for k in dropped})
        current = [s for s in current if s not in bad]
