/*
 * Collects the result of comparing two certificate databases into four lists: added items, removed
 * items, and updated items kept as parallel before/after lists. Callers fill the lists through the
 * add methods, can test hasDiff, and then write a plain text report with toFile. toFile writes
 * nothing when all four lists are empty. reset clears every list so the instance can be reused,
 * and the getters return the live lists, not copies.
 */
package it.sellatec.ellips.capi.certdb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class CertDBDiff {

  public ArrayList<CertDBItem> getUpdatedPre() {
    return updatedPre;
  }

  public ArrayList<CertDBItem> getUpdatedPost() {
    return updatedPost;
  }

  public ArrayList<CertDBItem> getAdded() {
    return added;
  }

  public ArrayList<CertDBItem> getRemoved() {
    return removed;
  }

  /**
   * addUpdated appends to updatedPre and updatedPost in one call, so the two lists keep equal
   * sizes. The report loop in toFile depends on that, because it reads updatedPost with the
   * indices of updatedPre.
   */
  private ArrayList<CertDBItem> updatedPre;
  private ArrayList<CertDBItem> updatedPost;
  private ArrayList<CertDBItem> added;
  private ArrayList<CertDBItem> removed;

  public CertDBDiff() {
    this.updatedPre = new ArrayList<CertDBItem>();
    this.updatedPost = new ArrayList<CertDBItem>();
    this.added = new ArrayList<CertDBItem>();
    this.removed = new ArrayList<CertDBItem>();
  }

  public void reset() {
    this.updatedPre.clear();
    this.updatedPost.clear();
    this.added.clear();
    this.removed.clear();
  }

  public void copy(CertDBDiff certDBDiff) {
    throw new UnsupportedOperationException();
  }

  public void addAdded(CertDBItem item) {
    this.added.add(item);
  }
  public void addRemove(CertDBItem item) {
    this.removed.add(item);
  }
  /**
   * xitem goes to updatedPre and item goes to updatedPost, at the same index in each list.
   */
  public void addUpdated(CertDBItem xitem, CertDBItem item) {
    this.updatedPre.add(xitem);
    this.updatedPost.add(item);
  }

  /**
   * Returns true as soon as any one of the four lists holds an item.
   */
  public boolean hasDiff() {
    if(this.added.isEmpty() &&
        this.removed.isEmpty() &&
        this.updatedPre.isEmpty() &&
        this.updatedPost.isEmpty())
      return false;
    else
      return true;
  }

  /**
   * Delegates with the absolute path, so it behaves exactly like the String overload.
   */
  public void toFile(File diffFilePath) throws IOException, CertDBException {
    this.toFile(diffFilePath.getAbsolutePath());
  }

  /**
   * Write difference file in a specified location. Only write a file if
   * some difference have been detected. To check if differences exist, use
   * hasDiff() member function.
   * If a file with specified name exists it will be overwritten.
   *
   * @param diffFilePath path for the diff-file
   * @throws java.io.IOException I.O. related errors
   */
  public void toFile(String diffFilePath) throws IOException, CertDBException {
    // The method returns before the delete, so when there is no difference an existing file at
    // that path is left untouched.
    if(!hasDiff()) return;

    File f = null;
    BufferedWriter bw = null;

    f = new File(diffFilePath);
    // The boolean result of delete is ignored; FileWriter opens the file for overwriting anyway.
    f.delete();

    try {

      bw = new BufferedWriter(new FileWriter(f));

      // write file header
      bw.write("CDB DIFFERENCE\n\n");

      // write added elements list
      bw.write("--------------\n");
      bw.write(String.format("ADDED (%d)\n", added.size()));
      bw.write("--------------\n");
      // Sorting is done in place on the field, so the stored order of added changes after toFile
      // runs.
      Collections.sort(added, CertDBItem.getCompByName());
      for(int i=0; i<added.size(); i++) {
        // The label is followed directly by the item's toString text, and a separator line closes
        // each entry.
        bw.write(String.format("added: %s", added.get(i).toString()));
        bw.write("- - - \n");
      }

      // write removed elements list
      bw.write("\n--------------\n");
      bw.write(String.format("REMOVED (%d)\n", removed.size()));
      bw.write("--------------\n");
      Collections.sort(removed, CertDBItem.getCompByName());
      for(int i=0; i<removed.size(); i++) {
        bw.write(String.format("removed: %s", removed.get(i).toString()));
        bw.write("- - - \n");
      }

      // write updated elements list
      bw.write("\n--------------\n");
      // The count comes from updatedPre only, and each entry prints the pre and post items found
      // at the same index.
      bw.write(String.format("UPDATED (%d)\n", updatedPre.size()));
      bw.write("--------------\n");
      Collections.sort(updatedPre, CertDBItem.getCompByName());
      Collections.sort(updatedPost, CertDBItem.getCompByName());
      for(int i=0; i<updatedPre.size(); i++) {
        bw.write(String.format("updated pre: %s",
                updatedPre.get(i).toString()));
        bw.write(String.format("updated post: %s",
                updatedPost.get(i).toString()));
        bw.write("- - - \n");
      }

    } finally {
      // bw is still null if the FileWriter constructor threw, so only a writer that was opened
      // gets closed, and the constructor's exception still reaches the caller.
      if(bw != null) {
        try {
          bw.close();
        } catch(IOException e) {}
      }
    }
  }
}
