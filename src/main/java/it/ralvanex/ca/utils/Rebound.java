package it.ralvanex.ca.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;

/**
 * Finds the classes of a package, and below it, that extend or implement a type.
 */
public class Rebound {

	private final Reflections reflections;

	private final String packageName;

	public Rebound(final String packageName, final ClassLoader classLoader) {
		this.packageName = packageName;
		// The whole class path root of the package is scanned, so that the chain from a class up to
		// the type is known even where it passes through classes of other packages.
		this.reflections = new Reflections(new ConfigurationBuilder().forPackage(packageName, classLoader)
				.addClassLoaders(classLoader));
	}

	public <T> Set<Class<? extends T>> getSubClassesOf(final Class<T> type) {
		final Set<Class<? extends T>> subClasses = new LinkedHashSet<>(reflections.getSubTypesOf(type));
		subClasses.removeIf(c -> !packageName.isEmpty() && !c.getName().startsWith(packageName + "."));
		return subClasses;
	}
}
