/*
 * Keeps static registries of launched processes and native Windows handles; closeAllProcess calls
 * closeProcess on each registered process in insertion order and returns their results in that
 * same order.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.List;

public class ProcessHandler {
	
	
	public static List<CapiProcess> processList = new ArrayList<CapiProcess>();
	public static List<WinNT.HANDLE> handlers = new ArrayList<WinNT.HANDLE>();
	
	
	
	public static void addHandler(WinNT.HANDLE h) {
		handlers.add(h);
	}
	
	public static void addProcess(CapiProcess proc) {
		processList.add(proc);
	}
	
	public static List<Integer> closeAllProcess() {
		
		final List<Integer> toRet = new ArrayList<Integer>();
		
		
		for (CapiProcess capiProc : processList) {
			toRet.add(capiProc.closeProcess());
		}
		
		return toRet;
	}

	
	
}
