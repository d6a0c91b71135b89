package pl.bramevex.myconf.stand.model;

/**
 * Person shown by name, read from a contactinfo row. The id is the contactinfo id; it stays 0
 * when built from the name alone.
 */
public class PersonModel {
	private int id;
	private String name;
	private String lastName;

	public PersonModel(String name, String lastName) {
		this.name = name;
		this.lastName = lastName;
	}

	public PersonModel(int id, String name, String lastName) {
		this.id = id;
		this.name = name;
		this.lastName = lastName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLastName() {
		return lastName;
	}
}
