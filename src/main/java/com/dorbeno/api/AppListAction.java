package com.dorbeno.api;

/**
 * The supported actions for an app list command.
 */
public enum AppListAction {
    /**
     * Declaration order fixes ordinals; reordering constants changes any ordinal-based use.
     */
    add,

    add_with_default,

    optional,

    require,

    block,

    remove,

    external
}
