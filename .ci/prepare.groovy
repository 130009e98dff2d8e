// Run by Maven (gmavenplus) in generate-sources: unpacks the library AARs, puts the classes.jar of each on
// the class paths in place of the .aar (which Maven can't read), then prepares sources and resources
// (.ci/prepare.py).
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = project.build.directory
def prepare = { String... args ->
    def proc = (["python3", "${project.basedir}/.ci/prepare.py", target] + args.toList()).execute()
    proc.waitForProcessOutput(System.out, System.err)
    if (proc.exitValue() != 0) throw new RuntimeException(".ci/prepare.py failed")
}
def aars = project.artifacts.findAll { it.type == "aar" }
new File(target).mkdirs()
new File(target, "aars.txt").text = aars.collect { "${it.groupId}-${it.artifactId}\t${it.file}\n" }.join("")
prepare("unpack")

def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"
aars.each { a ->
    a.file = new File(target, "aar/${a.groupId}-${a.artifactId}/classes.jar")
    a.artifactHandler = jarHandler
}
// The class paths as the compilers see them, for .ci/check and .ci/sweep.
new File(target, "classpath.txt").text = project.compileClasspathElements.findAll { !it.endsWith("/classes") }.join(":")
new File(target, "test-classpath.txt").text = project.testClasspathElements.findAll { !it.endsWith("classes") }.join(":")

prepare()
project.addCompileSourceRoot("${target}/generated-sources/r")
