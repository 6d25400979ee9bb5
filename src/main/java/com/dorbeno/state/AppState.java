/*
 * Enumerates the lifecycle states a managed app package can be in and groups them through
 * predicate methods; StateDatabase stores each state by its numeric code and rebuilds it from that
 * code.
 */
package com.dorbeno.state;

public enum AppState {
    Invalid(0),
    AppMissing(1),
    AppSkipped(2),
    InstallFailed(3),
    InstallSkipped(4),
    InSandbox(5),
    WaitingForUpdate(6),
    ClientFailed(7),
    ClientSkipped(8),
    ServerError(9),
    ServerSkip(10),
    DownloadFailed(11),
    DownloadSkipped(12),
    PendingInstall(13),
    MismatchInSandbox(14),
    OffMarketAppNeedsUpdate(15),
    OffMarketAppDownloadFailed(16),
    OffMarketAppVersionMismatch(17),
    OffMarketAppPendingInstall(18),
    NeedsUninstallInstall(19),
    TransactionTooLarge(20);

    /**
     * Persisted value written to the states table; each code equals the constant's declaration
     * position, which readAll in StateDatabase relies on when it indexes values() with it.
     */
    int code;

    AppState(int code) {
        this.code = code;
    }

    /**
     * Covers eleven states; every state accepted by isFailed is also accepted here.
     */
    public final boolean isSkippedOrFailed() {
        return this == AppSkipped || this == InstallSkipped || this == ServerSkip || this == DownloadSkipped || this == InstallFailed || this == ClientFailed || this == ServerError || this == DownloadFailed || this == ClientSkipped || this == OffMarketAppDownloadFailed || this == TransactionTooLarge;
    }

    public final boolean isFailed() {
        return this == InstallFailed || this == ClientFailed || this == ServerError || this == DownloadFailed || this == TransactionTooLarge;
    }

    /**
     * Includes both states accepted by isPendingInstall.
     */
    public final boolean isPendingUpdate() {
        return this == WaitingForUpdate || this == PendingInstall || this == OffMarketAppNeedsUpdate || this == MismatchInSandbox || this == OffMarketAppPendingInstall || this == NeedsUninstallInstall;
    }

    /**
     * OffMarketAppVersionMismatch counts here but not in isOffMarketPendingOrUpdate.
     */
    public final boolean isOffMarketIssue() {
        return isAnyOf(OffMarketAppNeedsUpdate, OffMarketAppVersionMismatch, OffMarketAppPendingInstall);
    }

    public final boolean isOffMarketPendingOrUpdate() {
        return isAnyOf(OffMarketAppNeedsUpdate, OffMarketAppPendingInstall);
    }

    /**
     * Compares by equals and stops at the first match; with no arguments it returns false.
     */
    public final boolean isAnyOf(AppState... states) {
        boolean isAnyOf = false;
        for (AppState state : states) {
            if (equals(state)) {
                isAnyOf = true;
                break;
            }
        }
        return isAnyOf;
    }

    public final boolean isPendingInstall() {
        return isAnyOf(OffMarketAppPendingInstall, PendingInstall);
    }

    public final boolean isInSandbox() {
        return equals(InSandbox);
    }
}
