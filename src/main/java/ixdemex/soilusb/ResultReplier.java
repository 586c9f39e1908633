/*
 * Completes a MethodReply when run, answering true when the flag is 0 and false for any other flag
 * value.
 */
package ixdemex.soilusb;

import results.MethodReply;

public final class ResultReplier implements Runnable {
    public final int flag;
    public final MethodReply reply;

    public ResultReplier(MethodReply reply, int flag) {
        this.flag = flag;
        this.reply = reply;
    }

    @Override
    public final void run() {
        switch (flag) {
            case 0:
                reply.success(true);
                break;
            default:
                reply.success(false);
                break;
        }
    }
}
