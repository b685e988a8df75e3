/*
 * Holds one SIM's slot, raw and corrected serial, carrier and display name, filled by
 * SerialFragment.showSerials through its setters.
 */
package com.brabedor.marco.serialesimv2;

public class SimCard {
    private String correctedSerialNumber;
    private String simName;

    public String getSimName() {
        return simName;
    }

    public void setSimName(String simName) {
        this.simName = simName;
    }

    public String getCorrectedSerialNumber() {
        return correctedSerialNumber;
    }

    public void setCorrectedSerialNumber(String correctedSerialNumber) {
        this.correctedSerialNumber = correctedSerialNumber;
    }

    /**
     * Returns the raw serialNumber, like getSerialNumber, not correctedSerialNumber.
     */
    public String getNormalizedSerialNumber() {
        return serialNumber;
    }

    private String serialNumber;
    private int simSlot;
    private String carrierName;

    /**
     * Leaves the corrected serial and the SIM name null.
     */
    public SimCard(int simSlot, String serialNumber, String carrierName) {
        this.simSlot = simSlot;
        this.serialNumber = serialNumber;
        this.carrierName = carrierName;
    }

    public SimCard() {

    }

    public int getSimSlot() {
        return simSlot;
    }

    public void setSimSlot(int simSlot) {
        this.simSlot = simSlot;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
}
