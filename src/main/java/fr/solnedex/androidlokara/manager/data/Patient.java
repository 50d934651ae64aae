package fr.solnedex.androidlokara.manager.data;

/**
 * A patient of the organisation. isSelected tells whether records are linked to this patient.
 */
public class Patient {
    private String id;
    private String firstname;
    private String lastname;
    private String birthdate;
    private String gender;
    private boolean isSelected = false;

    /**
     * @param id        Firestore document id, "" until the patient is created
     * @param firstname first name
     * @param lastname  surname
     * @param birthdate birth date as shown in the list
     * @param gender    "female", "male", "other" or "unknown"
     */
    public Patient(String id, String firstname, String lastname, String birthdate, String gender) {
        this.id = id;
        this.firstname = firstname;
        this.lastname = lastname;
        this.birthdate = birthdate;
        this.gender = gender;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getGender() {
        return gender;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
