/*
 * Loads the ArubaSignUpdate resource bundle for the default locale once, at class initialization.
 */
package it.ralvanex.ca.update;

import java.util.ResourceBundle;

public class TrascodificaASUpdate
{

    public static ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/arubasign/gui/resource/lang/ArubaSignUpdate");

}
