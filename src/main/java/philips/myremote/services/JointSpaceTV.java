/*
 * Describes a discovered TV by name, address, model, vendor, id and version. It keeps a
 * last-response timestamp that is set at construction and refreshed by onTVResponse. Identity is
 * the pair of id and address, which both equals and hashCode use.
 */
package philips.myremote.services;

import android.os.SystemClock;

public class JointSpaceTV {
	private final String m_name;
	private final String m_address;
	private final String m_model;
	private final String m_vendor;
	private final String m_id;
	private final String m_version;
	private long m_lastResponseTime;

	public JointSpaceTV(final String name, final String address, final String model, final String vendor, final String id,
			final String version) {
		m_name = name;
		m_address = address;
		m_model = model;
		m_vendor = vendor;
		m_id = id;
		m_version = version;
		// uptimeMillis counts from boot and is not moved by wall-clock changes, so differences
		// between two timestamps stay meaningful.
		m_lastResponseTime = SystemClock.uptimeMillis();
	}

	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			JointSpaceTV other = (JointSpaceTV) o;
			return m_id.equals(other.m_id) && m_address.equals(other.m_address);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Computes 31 * hash(id) + hash(address), with 0 for a null field, from the same two
		// fields equals compares.
		int result = m_id == null ? 0 : m_id.hashCode();
		return 31 * result + (m_address == null ? 0 : m_address.hashCode());
	}

	public String getName() {
		return m_name;
	}

	public String getAddress() {
		return m_address;
	}

	public String getModel() {
		return m_model;
	}

	public String getVendor() {
		return m_vendor;
	}

	public String getId() {
	    return m_id;
	}

	public String getVersion() {
		return m_version;
	}
	
	public long getLastResponseTime() {
		return m_lastResponseTime;
	}

	public void onTVResponse() {
	    m_lastResponseTime = SystemClock.uptimeMillis();
	}
}
