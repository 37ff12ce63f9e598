// Stands in for Fragmentation's ISupportFragment (me.yokeyword.fragmentation, AndroidX build): marker type of
// fragments the stack in SupportActivity/SupportFragment handles, and the result codes of startForResult.
package me.yokeyword.fragmentation;

public interface ISupportFragment {
    int RESULT_CANCELED = 0;
    int RESULT_OK = -1;
}
