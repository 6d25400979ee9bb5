package com.dorbeno.client;

import com.dorbeno.api.BackendPersistentCommands;

/**
 * Combines backend and persistence commands.
 */
public interface CombinedBackendCommands extends BackendPersistentCommands, BackendCommands {
}
