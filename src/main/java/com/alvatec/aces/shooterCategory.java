/*
 * Models a shooter category as a name, an abbreviation and a checked flag, with equality and
 * hashing based on the name alone. Two lists hold category names and short codes that pair by
 * index. The abbreviation comes from the name: the instance method stores it in the field, and the
 * static helper returns it as a string.
 */
package com.alvatec.aces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class shooterCategory {

    /**
     * Each entry pairs by index with abbrevName, and both lists hold 34 entries, so an entry added
     * or removed here needs the matching change there; for example, index 1 "Lady Duelist" goes
     * with "LD".
     */
    List<String> catName = new ArrayList<String>(Arrays.asList(
            "Duelist", "Lady Duelist", "Gunfighter", "Lady Gunfighter", "Senior Duelist",
            "Buckaroo", "Buckarette", "Junior Boy", "Junior Girl",
            "Cowboy", "Cowgirl",
            "Wrangler", "Lady Wrangler",
            "Forty-Niner", "Lady Forty-Niner",
            "Senior", "Lady Senior",
            "Silver Senior", "Lady Silver Senior",
            "Elder Statesmen", "Grand Dame",
            "B-Western", "Lady B-Western", "Classic Cowboy", "Classic Cowgirl",
            "Frontier Cartridge", "Lady Frontier Cartridge", "Frontier Cartridge Duelist", "Lady Frontier Cartridge Duelist", "Frontiersman",
            "Modern", "Traditional", "Lady Modern", "Lady Traditional"));

    List<String> abbrevName = new ArrayList<String>(Arrays.asList(
            "D", "LD", "GF", "LGF", "SD",
            "B", "BT", "JB", "JG",
            "CB", "CG",
            "W", "LW",
            "FN", "LFN",
            "S", "LS",
            "SS", "LSS",
            "ES", "GD",
            "BW",  "LBW", "CCB", "CCG",
            "BPFC", "BPLFC", "BPFCD", "BPLFCD", "BPF",
            "MOD", "TRAD", "LMOD", "LTRAD"));

    String name = "";
    String abbreviation = "";

    boolean checked = false;

    shooterCategory () {
    }
    /**
     * Copies the other category's fields, so its name and abbreviation must be non-null because
     * new String rejects null.
     */
    shooterCategory (shooterCategory oldCat){
        this.name = new String(oldCat.name);
        this.abbreviation = new String(oldCat.abbreviation);
        this.checked = oldCat.checked;
    }

    /**
     * Hashes only name to match equals, so categories that differ only in abbreviation or checked
     * compare equal and share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        shooterCategory other = (shooterCategory) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * For a multi-word name, takes the uppercase first letter of each space-separated word that
     * starts with a letter, so "Lady Silver Senior" gives "LSS". A single word longer than four
     * characters is cut to its first three, so "Traditional" gives "Tra", and a shorter word is
     * kept whole.
     */
    public void generateAbbreviation () {
        if (name.split(" ").length > 1) {
            // Resets the field before appending so that an earlier abbreviation is not extended.
            abbreviation = "";
            String[] split = name.split(" ");
            for (int i=0; i<split.length;i++)
               if (Character.isLetter(split[i].charAt(0)))
                   abbreviation = abbreviation + Character.toUpperCase(split[i].charAt(0));
        } else {
            if (name.length() > 4) {
                abbreviation = name.substring(0,3);
            }
            else {
                abbreviation = name;
            }
        }
    }

    public static String generateAbbreviationString (String name) {
        String abbreviation = "";
        // An empty name yields "-" instead of an empty abbreviation.
        if ("".equals(name)) {
            abbreviation = "-";
        } else {

            // Unlike generateAbbreviation, this does not truncate single words, so "Modern" yields
            // "M" and "B-Western" yields "B".
            String[] split = name.split(" ");
            for (int i = 0; i < split.length; i++)
                if (Character.isLetter(split[i].charAt(0)))
                    abbreviation = abbreviation + Character.toUpperCase(split[i].charAt(0));
        }

        return abbreviation;
    }

}
