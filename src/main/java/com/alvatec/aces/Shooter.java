/*
 * Holds one competitor's profile, flags, posse and ordering values, plus a modification time for
 * each group of fields. Identity comes from calculateShooterUUID: the stored UUID when one is set
 * and the shooter is not a walk-on, otherwise a key made from the first non-empty identifying
 * field and the lowercase category. equals compares shooters by that key. The copy constructor
 * copies every field and then fills in any missing timestamps.
 */
package com.alvatec.aces;

import java.util.Date;
import java.util.Random;

public class Shooter {
    static String statesString = "AL,AK,AZ,AR,CA,CO,CT,DE,FL,GA,HI,ID,IL,IN,IA,KS,KY,LA,ME,MD,MA,MI,MN,MS,MO,MT,NE,NV,NH,NJ,NM,NY,NC,ND,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VT,VA,WA,WV,WI,WY";

    /**
     * Stored id. calculateShooterUUID ignores it when it is empty or walkOn is set.
     */
    String  shooterUUID="";
    /**
     * Holds the id from the last calculateShooterUUID call; each call overwrites it.
     */
    String  generatedID="";
    String  alias="";
    String  lastName="";
    String  firstName="";
    String  sassNumber="";
    String  category="";
    String  email="";
    String  phone="";
    String  state="UT";

    boolean dq=false;
    boolean deleted = false;
    boolean walkOn=false;
    boolean lady = false;

    /**
     * Set from the constructor's argument; randomOrder is a random int drawn once at construction,
     * and the copy constructor copies both unchanged.
     */
    int     regularOrder;
    int     randomOrder;

    int     posse;
    /**
     * These stay null after the int constructor until checkForNullTimeStamps runs.
     */
    Date profileModified;
    Date categoryModified;
    Date posseModified;
    Date deletedModified;
    Date dqModified;
    Date globalModified;

    Shooter(int order){ regularOrder = order; randomOrder = new Random().nextInt(); }
    Shooter(Shooter sht){
        // Refreshes the source's generatedID first. The copy then recomputes its own id from the
        // copied fields, so both objects end with the same id.
        sht.calculateShooterUUID();
        alias = new String(sht.alias);
        category = new String(sht.category);
        categoryModified = sht.categoryModified;
        deleted = sht.deleted;
        deletedModified=sht.deletedModified;
        dq=sht.dq;
        dqModified=sht.dqModified;
        email=new String(sht.email);
        firstName=new String(sht.firstName);
        generatedID=new String(sht.generatedID);
        globalModified=sht.globalModified;
        lastName=new String(sht.lastName);
        phone= new String(sht.phone);
        posse=sht.posse;
        posseModified=sht.posseModified;
        profileModified=sht.profileModified;
        randomOrder=sht.randomOrder;
        regularOrder=sht.regularOrder;
        sassNumber=new String(sht.sassNumber);
        shooterUUID=new String(sht.shooterUUID);
        walkOn = sht.walkOn;
        lady = sht.lady;
        state = new String(sht.state);
        calculateShooterUUID();
        checkForNullTimeStamps();
    }

    String getFullName(){
          return alias;
    }

    /**
     * Tried in order: SASS number, email, phone, alias, then last and first name together. With an
     * empty UUID and no walk-on flag, SASS number 12345 gives "12345-" followed by the lowercase
     * category passed through removeWhiteSpace.
     */
    String calculateShooterUUID(){
        String uid="";
        if (walkOn || StringUtils.isEmptyString(shooterUUID))
        {
            if (!StringUtils.isEmptyString(sassNumber))
                uid = sassNumber+"-"+StringUtils.removeWhiteSpace(category.toLowerCase());
            else if (!StringUtils.isEmptyString(email))
                uid = email+"-"+StringUtils.removeWhiteSpace(category.toLowerCase());
            else if (!StringUtils.isEmptyString(phone))
                uid = phone+"-"+StringUtils.removeWhiteSpace(category.toLowerCase());
            else if (!StringUtils.isEmptyString(alias))
                uid = StringUtils.removeWhiteSpace(alias)+"-"+StringUtils.removeWhiteSpace(category.toLowerCase());
            else
                uid = (lastName + firstName).toLowerCase() + "-" + StringUtils.removeWhiteSpace(category.toLowerCase());
        }
        else
            uid = shooterUUID;
        // Stored as a side effect, so equals and the copy constructor update generatedID too.
        generatedID=uid;
        return uid;
    }

    /**
     * Gives every null timestamp the value of globalModified, which is first set to the current
     * GMT time if it is null as well.
     */
    public void checkForNullTimeStamps(){
        if (globalModified == null)
            globalModified = MatchMGR.getCurrentTimeGMT();
        if (categoryModified==null)
            categoryModified = globalModified;
        if (posseModified==null)
            posseModified = globalModified;
        if (profileModified==null)
            profileModified = globalModified;
        if (deletedModified==null)
            deletedModified = globalModified;
        if (dqModified==null)
            dqModified = globalModified;
    }

    @Override
    public boolean equals(Object inShooter){
        Shooter tShooter = (Shooter)inShooter;
        // Both ids are recomputed on each call, so equality follows the fields' current values.
        return calculateShooterUUID().equals(tShooter.calculateShooterUUID());
    }

    public boolean isSameAs(String alias, String category, boolean dq, String email, String firstName, String lastName, String phone, int posse, String sassnum, boolean walkOn, boolean lady, String state){
        // Category is compared ignoring case, and every other string must match exactly; UUIDs,
        // ordering values and timestamps are not compared.
        return this.alias.equals(alias) &&
                this.category.equalsIgnoreCase(category) &&
                this.dq == dq &&
                this.email.equals(email) &&
                this.firstName.equals(firstName) &&
                this.lastName.equals(lastName) &&
                this.phone.equals(phone) &&
                this.posse == posse &&
                this.sassNumber.equals(sassnum) &&
                this.walkOn == walkOn &&
                this.lady == lady &&
                this.state.equals(state);
    }

    /**
     * A throwaway shooter reuses the id rule without touching real shooters.
     */
    static String calculateShooterUUIDToShow(String UUID, String sassNumber, String email, String phone,String alias, String lastname, String firstname, String category, boolean walkon){
        // Order -1 gives no real position; only the fields read by the id rule are set.
        Shooter temp = new Shooter(-1);

        temp.shooterUUID=UUID;
        temp.sassNumber=sassNumber;
        temp.email=email;
        temp.phone=phone;
        temp.alias=alias;
        temp.lastName=lastname;
        temp.firstName=firstname;
        temp.category=category;
        temp.walkOn=walkon;
        return temp.calculateShooterUUID();
    }
}
