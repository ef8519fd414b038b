// Stand-in for the Tencent MBox community SDK's listener interface; not the real thing.
package com.tencent.mbox;

public interface MBoxListener {

    // 2002: ranking, data a String of "score|name" records, each ended by "|#|"; 1001: the user's record, data an MBoxRecord
    void onResult(int code, Object data);
}
