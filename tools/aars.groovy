// Run by gmavenplus (phase initialize), inside Maven, after the project's dependencies are resolved.
// 1. For each resolved dependency of type aar: unzip classes.jar (+ R.txt, AndroidManifest.xml)
//    into target/aar/<group>/<artifact>-<version>/, then point the Maven artifact at classes.jar and
//    give it a handler that puts it on the class path. Maven resolves dependencies once per build
//    for all mojos, so kotlin-maven-plugin (kapt, compile), maven-compiler-plugin and surefire all see it.
// 2. Write an R.java for every AAR package from its R.txt (AGP would generate these at app build time;
//    AndroidX code reads e.g. androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner).
//    Ids are unique per (type, name) and live in type slots 0x40+ of package 0x7f, which the app's own
//    aapt table never uses, so they never clash with the app's ids. Library resources themselves are
//    NOT in the app's resource table (aapt 1 + Debian's API 29 framework can't link androidx res):
//    getString(<library string>) would throw Resources.NotFoundException.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def buildDir = new File(project.build.directory)
def aarRoot = new File(buildDir, 'aar')
def rRoot = new File(buildDir, 'generated-sources/aar-r')
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'
handler.language = 'java'
handler.addedToClasspath = true

def typeSlot = [:]          // type -> 0x40+n
def entryIds = [:]          // "type/name" -> id
def idFor = { String type, String name ->
    def k = type + '/' + name
    if (!entryIds.containsKey(k)) {
        if (!typeSlot.containsKey(type)) typeSlot[type] = 0x40 + typeSlot.size()
        int n = entryIds.count { it.key.startsWith(type + '/') }
        entryIds[k] = 0x7f000000 | (typeSlot[type] << 16) | n
    }
    entryIds[k]
}
def packages = [:]          // package -> list of R.txt lines (merged)
int count = 0
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def jar = new File(dir, 'classes.jar')
    def src = a.file
    if (src.name.endsWith('.aar') && (!jar.exists() || jar.lastModified() < src.lastModified() || !new File(dir, 'extracted-v2').exists())) {
        dir.mkdirs()
        new ZipFile(src).withCloseable { z ->
            z.entries().each { e ->
                if (e.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml', 'res/values/values.xml']) {
                    new File(dir, e.name).parentFile.mkdirs()
                    new File(dir, e.name).bytes = z.getInputStream(e).bytes
                } else if (e.name.startsWith('libs/') && e.name.endsWith('.jar')) {
                    def f = new File(dir, e.name); f.parentFile.mkdirs(); f.bytes = z.getInputStream(e).bytes
                }
            }
        }
        new File(dir, 'extracted-v2').text = ''   // marks an extraction that includes res/values
    }
    if (!jar.exists()) { // an AAR without code: give it an empty jar
        dir.mkdirs()
        new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (libs) {  // e.g. emoji2's libs/repackaged.jar: merge with classes.jar into one class-path jar
        def merged = new File(dir, 'classes-merged.jar')
        if (!merged.exists() || merged.lastModified() < jar.lastModified()) {
            def seen = [] as Set
            new java.util.jar.JarOutputStream(new FileOutputStream(merged)).withCloseable { out ->
                ([jar] + libs).each { j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().each { e ->
                            if (e.isDirectory() || e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                            out.putNextEntry(new java.util.zip.ZipEntry(e.name))
                            out << z.getInputStream(e)
                            out.closeEntry()
                        }
                    }
                }
            }
        }
        jar = merged
    }
    a.file = jar
    a.artifactHandler = handler
    count++
    def rtxt = new File(dir, 'R.txt')
    def man = new File(dir, 'AndroidManifest.xml')
    if (rtxt.exists() && rtxt.length() > 0 && man.exists()) {
        def pkg = (man.text =~ /package="([^"]+)"/)[0][1]
        packages.computeIfAbsent(pkg) { [] }.addAll(rtxt.readLines())
    }
}

// 3. The libraries' strings and bools (what their code reads: startup's key, WorkManager's flags, Material's texts,
//    Play services' name lookup) are carried into the app's resource table: written to <build>/lib-res, which
//    aapt links after src/main/res, at ids pinned there (strings from 0x7f0e0100, bools at 0x7f03xxxx: slots the
//    hand-kept R.java leaves free), and the libraries' R classes get the same ids.
def appNames = [] as Set
new File(project.basedir, 'src/main/res/values').eachFile { f -> (f.text =~ /<(\w+) name="([^"]+)"/).each { appNames << it[1] + '/' + it[2] } }
def carried = new LinkedHashMap<String, String>()
new File(aarRoot, '.').eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name != 'values.xml' || f.parentFile.name != 'values') return
    (f.text =~ /(?s)<(string|bool) name="([^"]+)"([^>]*)>(.*?)<\/\1>/).each { m ->
        def k = m[1] + '/' + m[2]
        if (k in appNames || carried.containsKey(k)) return
        // namespaced markup (xliff placeholders, tools attributes) has a different prefix in each file: drop it
        def attrs = m[3].replaceAll(/\s+\w+:\w+="[^"]*"/, '')
        attrs = attrs.contains('formatted') ? attrs : attrs + ' formatted="false"'
        def body = m[4].replaceAll(/<\/?\w+:\w+[^>]*>/, '')
        carried[k] = "    <${m[1]} name=\"${m[2]}\"${m[1] == 'string' ? attrs : ''}>${body}</${m[1]}>"
    }
}
def libValues = new File(buildDir, 'lib-res/values')
libValues.mkdirs()
def next = [string: 0x7f0e0100, bool: 0x7f030000]
def pins = carried.keySet().collect { k ->
    def (type, name) = k.split('/')
    entryIds[k] = next[type]++
    "    <public type=\"${type}\" name=\"${name}\" id=\"${String.format('0x%08x', entryIds[k])}\" />"
}
new File(libValues, 'values.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n' +
    '<resources>\n' + carried.values().join('\n') + '\n</resources>\n'
new File(libValues, 'public.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + pins.join('\n') + '\n</resources>\n'

// R.java per package
rRoot.deleteDir()
packages.each { pkg, lines ->
    def local = [:]            // placeholder id in this R.txt -> attr name
    lines.each { l ->
        def m = l =~ /^int attr (\S+) (0x[0-9a-fA-F]+)$/
        if (m) local[Long.decode(m[0][2]).intValue()] = m[0][1]
    }
    def byType = new TreeMap<String, Map<String, String>>()
    lines.each { l ->
        def m = l =~ /^(int|int\[\]) (\S+) (\S+) (.*)$/
        if (!m) return
        def (kind, type, name, value) = [m[0][1], m[0][2], m[0][3], m[0][4].trim()]
        def fields = byType.computeIfAbsent(type) { new TreeMap<String, String>() }
        if (kind == 'int[]') {
            def vals = value.replaceAll(/[{}\s]/, '').split(',').findAll { it }.collect { v ->
                int iv = Long.decode(v).intValue()
                (iv >>> 24) == 0x7f ? String.format('0x%08x', idFor('attr', local[iv] ?: ('unknown_' + v))) : v
            }
            fields["int[] ${name}"] = '{ ' + vals.join(', ') + ' }'
        } else if (type == 'styleable') {
            fields["int ${name}"] = value      // index into the array
        } else {
            fields["int ${name}"] = String.format('0x%08x', idFor(type, name))
        }
    }
    def f = new File(rRoot, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter { w ->
        w << "// generated by tools/aars.groovy from the AARs' R.txt\npackage ${pkg};\n\npublic final class R {\n"
        byType.each { type, fields ->
            w << "  public static final class ${type} {\n"
            fields.each { decl, v -> w << "    public static ${decl} = ${v};\n" }
            w << "  }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(rRoot.path)
new File(buildDir, 'generated-sources/aapt-r').mkdirs()   // aapt -J needs it to exist
log.info("aars.groovy: ${count} AARs on the class path, R classes for ${packages.size()} packages")
