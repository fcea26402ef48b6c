package com.renritor.dpi;

/**
 * A session opened by {@link DPIController}.
 */
public interface DPISession {
}
