/*
 * One page of token entries together with its paging values, nextPage and totalPages. The ints
 * default to zero and the list to null until set, and nothing here checks them against each other.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import java.util.List;

public class CaTokensResponse {
	private int nextPage;
	private int totalPages;
	private List<CaTokensElement> elements;

	public int getNextPage() {
    return nextPage;
  }
	public void setNextPage(int nextPage) {
    this.nextPage = nextPage;
  }
	public int getTotalPages() {
    return totalPages;
  }
	public void setTotalPages(int totalPages) {
    this.totalPages = totalPages;
  }
	public List<CaTokensElement> getElements() {
    return elements;
  }
	public void setElements(List<CaTokensElement> elements) {
    this.elements = elements;
  }
}
