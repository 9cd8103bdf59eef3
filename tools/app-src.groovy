// Run by gmavenplus (phase initialize): copies src/main/java and src/test/kotlin into <build dir>/app-src and
// test-src, the source roots that kotlinc and javac compile, leaving out the files listed in tools/out-of-build.txt (they wait for a class that
// is not written yet; the README says which). -Dwip=a.kt,b.kt brings listed files in for one run.
def listed = new File(project.basedir, 'tools/out-of-build.txt').readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
def wip = (session.userProperties['wip'] ?: '').split(',')*.trim().findAll { it } as Set
// With -Dtest=... (surefire's patterns) only the named test classes are compiled, and test files without @Test
// (shared test helpers), so that another unfinished test does not stop the run.
def only = (session.userProperties['test'] ?: '').split(',')*.trim().findAll { it }.collect { p ->
    java.util.regex.Pattern.compile(p.replaceAll(/#.*/, '').replace('.', '/').replace('*', '.*') + '$')
}
int n = 0
[['src/main/java', 'app-src'], ['src/test/kotlin', 'test-src']].each { from, to ->
    def src = new File(project.basedir, from)
    def out = new File(project.build.directory, to)
    def keep = [] as Set
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = src.toPath().relativize(f.toPath()).toString()
        if (rel in listed && !(rel in wip)) return
        if (to == 'test-src' && only && !only.any { it.matcher(rel - ~/\.kt$/).find() } && f.text.contains('@Test')) return
        def t = new File(out, rel)
        keep << t.path
        if (!t.exists() || t.bytes != f.bytes) {   // unchanged files keep their time stamps
            t.parentFile.mkdirs()
            t.bytes = f.bytes
        }
        n++
    }
    if (out.exists()) out.eachFileRecurse(groovy.io.FileType.FILES) { if (!(it.path in keep)) it.delete() }
}
log.info("app-src: ${n} files compiled, ${(listed - wip).size()} left out (tools/out-of-build.txt)")
