/*
 * Base of every payload type, holding the fixed header that the demux encoder reads to pick an
 * encoder.
 */
package payload;

public abstract class Payload{

	protected final FixedHeader fixedHeader;
	
	public Payload(FixedHeader fixedHeader){
		this.fixedHeader= fixedHeader;
	}


	public FixedHeader getFixedHeader() {
		return fixedHeader;
	}

	@Override
	public String toString() {
		return "PayloadFixedHeader{" + "fixedHeader=" + fixedHeader + '}';
	}
}
