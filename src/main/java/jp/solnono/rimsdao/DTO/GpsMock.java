package jp.solnono.rimsdao.DTO;

import com.google.gson.annotations.Expose;

/**
 * A preset location. pid 0 stands for the automatic (GPS) choice, so the server's start at 1.
 */
public class GpsMock extends NamedItem {
	@Expose
	private int pid;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}
}
