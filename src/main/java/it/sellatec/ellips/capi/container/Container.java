package it.sellatec.ellips.capi.container;

/**
 * A container is an abstract entity that is composed of signed and possibly counter-signed signature objects.
 */
public interface Container {
}
