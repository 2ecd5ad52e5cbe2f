/*
 * One callback, onLoadMore, taking no arguments and returning nothing.
 */
package alb.ionian.dentem.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
