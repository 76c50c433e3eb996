/*
 * Builds the Equinox launch settings from the system properties start.bundles, start.thin,
 * start.runDir and start.app, then runs them. Bundle jars are named by their manifests and become
 * reference: entries carrying the start levels in START. Thin folders are always started, and all
 * entries go into osgi.bundles before EclipseStarter.run. The run's result becomes the process
 * exit code.
 */
package com.drametia.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the program under Equinox: installs every bundle of a folder (-Dstart.bundles) and the
 * program's thin activator bundles (-Dstart.thin, one folder each), then runs the application
 * -Dstart.app.
 */
public class Main {

	/** Bundles started by the launcher, with their start level; the rest start on demand. */
	private static final Map<String, String> START = Map.of(
			"org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws Exception {
		// start.bundles, start.runDir and start.thin must all be set; Paths.get of a missing
		// property's null throws NullPointerException.
		Path bundles = Paths.get(System.getProperty("start.bundles")).toAbsolutePath();
		Path runDir = Paths.get(System.getProperty("start.runDir")).toAbsolutePath();
		Files.createDirectories(runDir.resolve("home"));
		// a stale configuration area keeps the old extension registry: start from a clean one
		Path conf = runDir.resolve("configuration");
		if (Files.exists(conf)) {
			try (Stream<Path> w = Files.walk(conf)) {
				// Reverse order visits files before the folders holding them, so each folder is
				// empty when deleted; failed deletes are ignored.
				w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		List<String> entries = new ArrayList<>();
		try (Stream<Path> s = Files.list(bundles)) {
			// Sorting gives osgi.bundles the same jar order on every run.
			for (Path jar : (Iterable<Path>) s.sorted()::iterator) {
				String bsn;
				try (JarFile jf = new JarFile(jar.toFile())) {
					// A jar with no manifest or no Bundle-SymbolicName gives null and is skipped.
					// org.eclipse.osgi, the framework itself, is skipped too.
					bsn = symbolicName(jf.getManifest());
				}
				if (bsn != null && !bsn.equals("org.eclipse.osgi")) {
					// A jar in START gets its suffix, e.g. @2:start after the jar's file URI for
					// org.apache.felix.scr. Others get none, so they are installed at the default
					// level 4 but not started.
					entries.add("reference:" + jar.toUri() + START.getOrDefault(bsn, ""));
				}
			}
		}
		try (Stream<Path> t = Files.list(Paths.get(System.getProperty("start.thin")))) {
			for (Path dir : (Iterable<Path>) t.sorted()::iterator) {
				// Every thin folder is installed by reference and started at the default level.
				entries.add("reference:" + dir.toUri() + "@start");
			}
		}
		Map<String, String> p = new HashMap<>();
		p.put("osgi.install.area", runDir.toUri().toString());
		p.put("osgi.configuration.area", conf.toUri().toString());
		p.put("osgi.instance.area", runDir.resolve("workspace").toUri().toString());
		p.put("osgi.user.area", runDir.resolve("user").toUri().toString());
		p.put("osgi.bundles", String.join(",", entries));
		p.put("osgi.bundles.defaultStartLevel", "4");
		// Asks Equinox to drop its cached state on start, on top of deleting the configuration
		// area above.
		p.put("osgi.clean", "true");
		// an activator that fails is logged; the classes of its bundle stay loadable
		p.put("osgi.compatibility.errorOnFailedStart", "false");
		p.put("eclipse.application", System.getProperty("start.app"));
		p.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(p);
		Object result = EclipseStarter.run(args, null);
		// null: the application could not start (EXIT_OK is 0)
		System.exit(result instanceof Integer ? (Integer) result : 13);
	}

	private static String symbolicName(Manifest m) {
		String v = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
		// Keeps the text before the first ';', so "a.b; singleton:=true" gives "a.b".
		return v == null ? null : v.split(";")[0].trim();
	}
}
