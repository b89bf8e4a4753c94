/*
 * Plain holder for three boolean consumer flags, verified, active and premium, each read and
 * written through its own getter and setter; all start false.
 */
package tech.velreto.tpdirect.api;

/**
 * TPDConsumer
 */
public class TPDConsumer {

	private boolean verified;
	private boolean active;
	private boolean premium;

	public boolean getPremium() { return this.premium; }

	public boolean getActive() { return this.active; }
	public boolean getVerified() { return this.verified; }
	public void setPremium(boolean premium) { this.premium = premium; }
	public void setActive(boolean active) { this.active = active; }
	public void setVerified(boolean verified) { this.verified = verified; }
}
