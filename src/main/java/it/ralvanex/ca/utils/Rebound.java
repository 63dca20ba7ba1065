package it.ralvanex.ca.utils;

import java.util.Set;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;

/**
 * Finds the classes that extend or implement a type in the class path root of a package. The
 * result may hold classes of other packages; callers keep those of their package.
 */
public class Rebound {

	private final Reflections reflections;

	public Rebound(final String packageName, final ClassLoader classLoader) {
		// The whole class path root of the package is scanned, so that the chain from a class up to
		// the type is known even where it passes through classes of other packages.
		this.reflections = new Reflections(new ConfigurationBuilder().forPackage(packageName, classLoader)
				.addClassLoaders(classLoader));
	}

	/**
	 * The answer comes from the index scanned once at construction, and subtypes at any depth are
	 * included.
	 */
	public <T> Set<Class<? extends T>> getSubClassesOf(final Class<T> type) {
		return reflections.getSubTypesOf(type);
	}
}
