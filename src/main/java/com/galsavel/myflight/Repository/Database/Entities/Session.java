/*
 * Persists one recorded flight in Realm under a string primary key, with a display name, a
 * duration string and the ordered list of Position samples belonging to it.
 */
package com.galsavel.myflight.Repository.Database.Entities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Session extends RealmObject {
	@PrimaryKey
	private String id;
	private String name;
	private String duration;
	private RealmList<Position> positions;

	public Session() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String timeDiffAsStr) {
		this.duration = timeDiffAsStr;
	}

	public RealmList<Position> getPositions() {
		return positions;
	}

	public void setPositions(RealmList<Position> positions) {
		this.positions = positions;
	}

	/**
	 * Sets name and duration together, leaving id and positions unchanged.
	 */
	public void setSavedData(String name, String duration) {
		this.name = name;
		this.duration = duration;
	}
}
