/*
 * Groups at most one left and one right insole as a pair. Each insole goes to a slot chosen by its
 * side, and canBeInPair holds the rule for accepting a second one: the free side with the same
 * size. Insoles are matched by MAC address and side.
 */
package fr.solnedex.insoleapi.models;

import java.util.ArrayList;

public class Pair {

    private Insole leftInsole;
    private Insole rightInsole;


    public Pair(){}

    public Pair(Insole insole){
        addToPair(insole);
    }

    public boolean hasLeftInsole(){
        return this.leftInsole != null;
    }

    public boolean hasRightInsole(){
        return this.rightInsole != null;
    }

    public boolean hasInsole(){
        return hasRightInsole() || hasLeftInsole();
    }

    public boolean hasInsole(Insole insole){
        // Matches only when the slot for the insole's own side holds the same MAC address; the
        // same MAC held on the other side does not count.
        if(insole == null) return false;
        boolean result = false;
        if(insole.isRightSide() && this.rightInsole != null && rightInsole.getMacAddress().equals(insole.getMacAddress()))
            result = true;
        if(insole.isLeftSide() && this.leftInsole != null && leftInsole.getMacAddress().equals(insole.getMacAddress()))
            result = true;

        return result;
    }

    public Insole getLeftInsole() {
        return leftInsole;
    }

    public void setLeftInsole(Insole leftInsole) {
        this.leftInsole = leftInsole;
    }

    public Insole getRightInsole() {
        return rightInsole;
    }

    public void setRightInsole(Insole rightInsole) {
        this.rightInsole = rightInsole;
    }

    public void addToPair(Insole insole){
        // Overwrites the side's slot with no checks; the acceptance checks live in canBeInPair.
        if(insole.isLeftSide()) this.leftInsole = insole;
        else this.rightInsole = insole;
    }

    public boolean canBeInPair(Insole insole){
        // can be added to the pair when there is no insole (first insole)
        // the side does not exist in the pair
        // the size is the same
        if(!hasInsole()) return true;
        // For example, a pair holding a left size-40 insole refuses another left insole, accepts a
        // right size 40 and refuses a right size 41.
        if((insole.isLeftSide() && hasLeftInsole()) || (insole.isRightSide() && hasRightInsole())) return false;
        // Only one side can be filled at this point, so this picks the insole already present.
        Insole pairInsole = hasRightInsole() ? this.rightInsole : this.leftInsole;
        return pairInsole.getSize() == insole.getSize();
    }

    public boolean isComplete(){
        return hasLeftInsole() && hasRightInsole();
    }

    public void clean(){
        this.leftInsole = null;
        this.rightInsole = null;
    }

    public ArrayList<Insole> getInsoles(){
        ArrayList<Insole> insoles = new ArrayList<>();
        if(leftInsole != null) insoles.add(leftInsole);
        if(rightInsole != null) insoles.add(rightInsole);
        return insoles;
    }

    public boolean hasInsoleSameSide(Insole insole){
        // check if another insole already occupies the same side
        if (insole.isRightSide() && rightInsole != null) {
            // True only when the side is taken by a different MAC; an empty side or the same
            // insole gives false.
            return !this.rightInsole.getMacAddress().equals(insole.getMacAddress());
        }else if(insole.isLeftSide() && leftInsole != null){
            return !this.leftInsole.getMacAddress().equals(insole.getMacAddress());
        }
        return false;
    }

    public Insole getSide(String side){
        // Scans left before right and returns null when no held insole has that side string.
        for(Insole insole: getInsoles()){
            if(insole.getSide().equals(side)) return insole;
        }
        return null;
    }

    public Insole getSide(boolean rightSide){
        return getSide(rightSide ? "right" : "left");
    }

}
