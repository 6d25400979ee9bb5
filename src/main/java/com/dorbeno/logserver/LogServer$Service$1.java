/*
 * Fallback binder returned when no log server instance exists; its getLastLogs always returns null
 * instead of a list.
 */
package com.dorbeno.logserver;

import java.util.List;

    final class LogServer$Service$1 extends ILogServer.Stub
    {
        @Override
        public final List getLastLogs(int minutes) {
            return null;
        }
        
        LogServer$Service$1(LogServer$Service service){
        	super();
        	this.service = service;
        }
        
        final LogServer$Service service;
    }
