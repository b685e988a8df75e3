/*
 * Holds one contact's name and number, plus two flags that mark whether it is in the SIM and in
 * the archive.
 */
package com.brabedor.marco.serialesimv2;

public class Contact {
    private String name;
    private String number;
    /**
     * Both flags start false, so a new contact counts as in neither place until a setter changes
     * it.
     */
    private boolean isInArchive = false;
    private boolean isInSim = false;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean getIsInSim() {
        return isInSim;
    }

    public boolean getIsInArchive() {
        return isInArchive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setIsInSim(boolean isInSim) { this.isInSim = isInSim; }

    public void setIsInArchive(boolean isInArchive) { this.isInArchive = isInArchive; }
}
