/*
 * Describes one step of an install sequence: the operation, the package, where it comes from, and
 * how it is labelled. The constructors choose op from their arguments, and the enums list the
 * possible operations and command sources.
 */
package com.dorbeno.policy;

import java.io.Serializable;

public class InstallCommand
        implements Serializable {

    public enum InstallOp {
        INSTALL, UNINSTALL, FILEINSTALL, DIALOG, RUN, WAIT, DONE, FAILURE
    }

    public enum CommandType {
        LOADER, OFF_MARKET, UNINSTALL, SANDBOX, MGMT, MDM
    }

    public InstallOp op;
    public String installTitle;
    public String installPkg;
    public String url;
    boolean optional = true;
    public boolean wait = false;
    public boolean is_support = false;
    public CommandType type;

    public InstallCommand(boolean install, String url, String installPkg, boolean optional, String installTitle, CommandType commandType) {
        // The url "run" makes this a RUN step and leaves every other field at its default.
        // installPkg, url, title and type stay null, and the optional argument is ignored.
        if ("run".equals(url)) {
            this.op = InstallOp.RUN;
        } else {
            if (install) {
                this.op = InstallOp.INSTALL;
            } else {
                this.op = InstallOp.UNINSTALL;
            }
            this.installPkg = installPkg;
            this.url = url;
            this.installTitle = installTitle;
            this.optional = optional;
            this.type = commandType;
        }
    }

    public InstallCommand(boolean install, String url, String installPkg, boolean optional, CommandType commandType) {
        // Uses the package name as the display title.
        this(install, url, installPkg, optional, installPkg, commandType);
    }

    public InstallCommand() {
    }

    public InstallCommand(boolean wait) {
        this.wait = wait;
        this.op = InstallOp.WAIT;
    }

    @Override
    public String toString() {
        // type and is_support are not included in this text.
        return "InstallCommand{op=" + this.op + ", installTitle='" + this.installTitle + '\'' + ", installPkg='" + this.installPkg + '\'' + ", url='" + this.url + '\'' + ", optional=" + this.optional + ", wait=" + this.wait + '}';
    }
}
