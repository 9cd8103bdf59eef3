// Fails the build when aapt's R.java (target/generated-sources/aapt-r) disagrees with the hand-kept R.java.
def parse = { File f ->
    def m = [:]; def cls = null
    f.eachLine { l ->
        def c = l =~ /class\s+(\w+)/; if (c) cls = c[0][1]
        def v = l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/; if (v) m["${cls}.${v[0][1]}"] = Long.decode(v[0][2])
    }
    m
}
def hand = parse(new File(project.basedir, 'src/main/java/com/example/R.java'))
def aapt = parse(new File(project.build.directory, 'generated-sources/aapt-r/com/example/R.java'))
def bad = hand.findAll { k, v -> aapt[k] != v }.collect { k, v -> "${k}: R.java 0x${Long.toHexString(v)} aapt ${aapt[k] == null ? 'missing' : '0x' + Long.toHexString(aapt[k])}" }
def extra = aapt.keySet() - hand.keySet()
if (extra) log.warn("resources not in the hand R.java (ids unpinned): ${extra}")
if (bad) throw new IllegalStateException("hand R.java and aapt disagree:\n  " + bad.join('\n  '))
log.info("check-r: ${hand.size()} ids in R.java match aapt")
