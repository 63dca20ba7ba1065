/*
 * Swing frame base class whose subclasses must supply their own exit action.
 */
package it.ralvanex.ca.update;

import javax.swing.JFrame;

public abstract class UpdateParent extends JFrame {


   public abstract void exit();
}
