// Stand-in for the Tencent MBox community SDK's user record; not the real thing.
package com.tencent.mbox;

public class MBoxRecord {

    public int score;
}
