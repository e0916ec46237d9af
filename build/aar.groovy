// Run by gmavenplus-plugin in generate-sources (bindings: project, log).
// Maven puts no AAR on a class path and has no Android resource step, so this script:
//  1. unzips every resolved AAR under target/aar/ and swaps the artifact's file for its classes.jar,
//     with an artifact handler that puts it on the class path (kotlinc, javac and Surefire then see it);
//  2. runs Debian's aapt over the app's and the AARs' resources: R.java for the app and each AAR package
//     (target/generated-sources/r) and the compiled resources target/resources.ap_ for Robolectric;
//  3. writes Robolectric's test_config.properties and BuildConfig.java (from <buildconfig.NAME> properties);
//  4. hands the folders of kotlin-maven-plugin's <sourceDirs> to javac too, so that Java files there compile.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def basedir = project.basedir
def target = new File(project.build.directory)
def appPackage = project.properties.getProperty('android.package')
def manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def frameworkRes = new File('/usr/share/android-framework-res/framework-res.apk')
def aapt = new File('/usr/bin/aapt')

def fail = { String msg -> throw new org.apache.maven.plugin.MojoExecutionException(msg) }

// ---- 1. AARs --------------------------------------------------------------------------------
def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.addedToClasspath = true
aarHandler.language = 'java'
aarHandler.extension = 'jar'

def aarRoot = new File(target, 'aar')
def resDirs = []
def libPackages = new LinkedHashSet<String>()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// aapt v1 (API 29) cannot read two things that newer AARs contain in res/values*/.
def fixValues = { File res ->
    res.eachDirMatch(~/values.*/) { dir ->
        dir.eachFileMatch(~/.*\.xml/) { f ->
            def text = f.getText('UTF-8')
            def fixed = text
                .replaceAll(/<id(\s+name="[^"]*")\s*\/>/, '<item type="id"$1/>')
                .replaceAll(/<id(\s+name="[^"]*")\s*>\s*<\/id>/, '<item type="id"$1/>')
                .replaceAll(/<attr\b[^>]*name="android:lStar"[^>]*\/>/, '')
            if (fixed != text) f.setText(fixed, 'UTF-8')
        }
    }
}

def aars = project.artifacts.findAll { it.type == 'aar' }.sort { it.id }
aars.each { a ->
    def src = a.file
    if (src == null || !src.isFile()) fail("AAR not resolved: ${a.id}")
    def dest = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dest, '.unpacked')
    if (!stamp.isFile() || stamp.lastModified() < src.lastModified()) {
        dest.deleteDir()
        dest.mkdirs()
        unzip(src, dest)
        def res = new File(dest, 'res')
        if (res.isDirectory()) fixValues(res)
        stamp.text = a.id
    }
    def classes = new File(dest, 'classes.jar')
    if (!classes.isFile()) {
        // an AAR without code: an empty jar keeps every class path valid
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    def res = new File(dest, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def aarManifest = new File(dest, 'AndroidManifest.xml')
    if (aarManifest.isFile()) {
        def m = aarManifest.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/
        if (m.find() && m.group(1) != appPackage) libPackages << m.group(1)
    }
    a.file = classes
    a.artifactHandler = aarHandler
}
log.info("aar: ${aars.size()} AARs on the class path, ${resDirs.size()} with resources")

// ---- 2. aapt: R.java and resources.ap_ ------------------------------------------------------
if (!aapt.canExecute()) fail('aapt not found: apt-get install aapt android-framework-res')
if (!frameworkRes.isFile()) fail("${frameworkRes} not found: apt-get install android-framework-res")

def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = [aapt.path, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes.path,
           '-J', rDir.path, '-F', apk.path]
def appRes = new File(basedir, 'src/main/res')
if (appRes.isDirectory()) cmd += ['-S', appRes.path]   // first -S wins over the AARs'
resDirs.each { cmd += ['-S', it.path] }
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]

def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.getText('UTF-8')
if (proc.waitFor() != 0) fail("aapt failed:\n${output}")
if (output.trim()) log.debug(output)
project.addCompileSourceRoot(rDir.path)

// ---- 3. Robolectric's test_config.properties and BuildConfig.java ----------------------------
def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
def props = new Properties()
props.setProperty('android_merged_manifest', manifest.absolutePath)
props.setProperty('android_resource_apk', apk.absolutePath)
props.setProperty('android_merged_assets', new File(basedir, 'src/main/assets').absolutePath)
props.setProperty('android_custom_package', appPackage)
testConfig.withWriter('UTF-8') { props.store(it, 'written by build/aar.groovy') }

def javaString = { String s ->
    def sb = new StringBuilder('"')
    (s ?: '').each { String c ->
        switch (c) {
            case '\\': sb << '\\\\'; break
            case '"': sb << '\\"'; break
            case '\n': sb << '\\n'; break
            case '\r': sb << '\\r'; break
            case '\t': sb << '\\t'; break
            default:
                if (c.charAt(0) < (char) 0x20) sb << String.format('\\u%04x', (int) c.charAt(0))
                else sb << c
        }
    }
    sb << '"'
    sb.toString()
}
def bcDir = new File(target, 'generated-sources/buildconfig')
def bcFile = new File(bcDir, appPackage.replace('.', '/') + '/BuildConfig.java')
bcFile.parentFile.mkdirs()
def fields = project.properties.stringPropertyNames().findAll { it.startsWith('buildconfig.') }.sort()
def body = new StringBuilder()
body << "// Generated by build/aar.groovy from the pom's buildconfig.* properties. Do not edit.\n"
body << "// The fields are settings read at run time: the pom gives the defaults, and tests and runs point\n"
body << "// them at the stand-ins on this machine.\n"
body << "package ${appPackage};\n\npublic final class BuildConfig {\n"
fields.each { key ->
    def name = key.substring('buildconfig.'.length())
    body << "    public static String ${name} = ${javaString(project.properties.getProperty(key))};\n"
}
body << "\n    private BuildConfig() {}\n}\n"
if (!bcFile.isFile() || bcFile.getText('UTF-8') != body.toString()) bcFile.setText(body.toString(), 'UTF-8')
project.addCompileSourceRoot(bcDir.path)

// ---- 4. javac compiles the Java files among kotlin-maven-plugin's <sourceDirs> --------------------
// kotlinc reads .java files in its sourceDirs (to resolve references) but compiles only Kotlin; javac
// compiles only the project's compile source roots, which <sourceDirs> does not extend.
def kotlinPlugin = project.build.plugins.find { it.groupId == 'org.jetbrains.kotlin' && it.artifactId == 'kotlin-maven-plugin' }
kotlinPlugin?.executions?.findAll { 'compile' in it.goals }?.each { ex ->
    def dirs = ex.configuration?.getChild('sourceDirs')?.children ?: []
    dirs.each { d ->
        def dir = new File(d.value.trim())
        if (!dir.absolute) dir = new File(basedir, d.value.trim())
        if (dir.isDirectory() && !project.compileSourceRoots.contains(dir.path)) project.addCompileSourceRoot(dir.path)
    }
}
