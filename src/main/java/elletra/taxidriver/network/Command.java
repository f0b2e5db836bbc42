/*
 * Wraps one outgoing command with its id, a sent flag that starts false and only ever turns true,
 * and its creation time.
 */
package elletra.taxidriver.network;

import java.util.Date;

public class Command {
    private int id;
    private String cmd;
    private boolean isSended;
    private Date time;

    public Command(int cmdid, String key, String command) {
        this.id = cmdid;
        // Example: id 7, key abc, body ping gives ck:abc|cmdid:7|ping.
        this.cmd = "ck:" + key + "|cmdid:" + Integer.toString(cmdid) + "|" + command;
        this.isSended = false;
        this.time = new Date();
    }

    public boolean isSended() {
        return this.isSended;
    }

    public void setSended() {
        this.isSended = true;
    }

    public String getCmd() {
        return this.cmd;
    }

    public int getCmdid() {
        return this.id;
    }

}
