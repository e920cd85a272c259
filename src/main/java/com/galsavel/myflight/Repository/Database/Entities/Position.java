/*
 * Stores one flight sample as a Realm record: the readings of the transmitter named by txId at a
 * given moment, plus the receiver's GPS location. setData fills it from a live FlightSession,
 * copying most values directly and reducing the Trama's per-sensor arrays to one median each.
 * setDatafromPosition copies every field from another Position. Session keeps these records in its
 * positions list.
 */
package com.galsavel.myflight.Repository.Database.Entities;

import com.galsavel.myflight.Models.FlightSession;
import com.galsavel.myflight.Models.Trama;

import io.realm.RealmObject;

import java.util.Arrays;
import java.util.Date;

public class Position extends RealmObject {
	/**
	 * Identifies which transmitter the reading belongs to; setData copies it from
	 * FlightSession.getId().
	 */
	private int txId;
	private Date moment;
	private int rdsi;
	private int barAltitude;
	private int barAltitudeMax;
	private int hSpeed;
	private int hSpeedMax;
	private float distance;
	private int gpsAltitude;
	private int gpsAltitudeMax;
	private int vSpeed;
	private int vSpeedGps;
	private int maxClimb;
	private int maxStoop;
	private float txBattery;
	private float rxBattery;
	private int flightLength;
	private int temperature;
	/**
	 * The axis fields are float, but setData only stores whole numbers in them, because it passes
	 * each median through Math.round.
	 */
	private float xAxis;
	private float yAxis;
	private float zAxis;
	/**
	 * The tx_ fields come from the Trama's coordinate and direction, while the rx_ fields come
	 * from the session's GPS location, so one record holds both ends.
	 */
	private double tx_latitude;
	private double tx_longitude;
	private float tx_rotation;
	private double rx_latitude;
	private double rx_longitude;

	/**
	 * Realm needs a public no-argument constructor to build instances when it reads records back.
	 */
	public Position() {
	}

	public int getTxId() {
		return txId;
	}

	public void setTxId(int txId) {
		this.txId = txId;
	}

	public Date getMoment() {
		return moment;
	}

	public void setMoment(Date moment) {
		this.moment = moment;
	}

	public int getRdsi() {
		return rdsi;
	}

	public void setRdsi(int rdsi) {
		this.rdsi = rdsi;
	}

	public int getBarAltitude() {
		return barAltitude;
	}

	public void setBarAltitude(int barAltitude) {
		this.barAltitude = barAltitude;
	}

	public int getBarAltitudeMax() {
		return barAltitudeMax;
	}

	public void setBarAltitudeMax(int barAltitudeMax) {
		this.barAltitudeMax = barAltitudeMax;
	}

	public int gethSpeed() {
		return hSpeed;
	}

	public void sethSpeed(int hSpeed) {
		this.hSpeed = hSpeed;
	}

	public int gethSpeedMax() {
		return hSpeedMax;
	}

	public void sethSpeedMax(int hSpeedMax) {
		this.hSpeedMax = hSpeedMax;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getGpsAltitude() {
		return gpsAltitude;
	}

	public void setGpsAltitude(int gpsAltitude) {
		this.gpsAltitude = gpsAltitude;
	}

	public int getGpsAltitudeMax() {
		return gpsAltitudeMax;
	}

	public void setGpsAltitudeMax(int gpsAltitudeMax) {
		this.gpsAltitudeMax = gpsAltitudeMax;
	}

	public int getvSpeed() {
		return vSpeed;
	}

	public void setvSpeed(int vSpeed) {
		this.vSpeed = vSpeed;
	}

	public int getvSpeedGps() {
		return vSpeedGps;
	}

	public void setvSpeedGps(int vSpeedGps) {
		this.vSpeedGps = vSpeedGps;
	}

	public int getMaxClimb() {
		return maxClimb;
	}

	public void setMaxClimb(int maxClimb) {
		this.maxClimb = maxClimb;
	}

	public int getMaxStoop() {
		return maxStoop;
	}

	public void setMaxStoop(int maxStoop) {
		this.maxStoop = maxStoop;
	}

	public float getTxBattery() {
		return txBattery;
	}

	public void setTxBattery(float txBattery) {
		this.txBattery = txBattery;
	}

	public float getRxBattery() {
		return rxBattery;
	}

	public void setRxBattery(float rxBattery) {
		this.rxBattery = rxBattery;
	}

	public int getFlightLength() {
		return flightLength;
	}

	public void setFlightLength(int flightLength) {
		this.flightLength = flightLength;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public float getxAxis() {
		return xAxis;
	}

	public void setxAxis(float xAxis) {
		this.xAxis = xAxis;
	}

	public float getyAxis() {
		return yAxis;
	}

	public void setyAxis(float yAxis) {
		this.yAxis = yAxis;
	}

	public float getzAxis() {
		return zAxis;
	}

	public void setzAxis(float zAxis) {
		this.zAxis = zAxis;
	}

	public double getTx_latitude() {
		return tx_latitude;
	}

	public void setTx_latitude(double tx_latitude) {
		this.tx_latitude = tx_latitude;
	}

	public double getTx_longitude() {
		return tx_longitude;
	}

	public void setTx_longitude(double tx_longitude) {
		this.tx_longitude = tx_longitude;
	}

	public float getTx_rotation() {
		return tx_rotation;
	}

	public void setTx_rotation(float tx_rotation) {
		this.tx_rotation = tx_rotation;
	}

	public double getRx_latitude() {
		return rx_latitude;
	}

	public void setRx_latitude(double rx_latitude) {
		this.rx_latitude = rx_latitude;
	}

	public double getRx_longitude() {
		return rx_longitude;
	}

	public void setRx_longitude(double rx_longitude) {
		this.rx_longitude = rx_longitude;
	}

	/**
	 * Set data for a position value
	 *
	 * @param flightSession with the available data of the current loop
	 */
	public void setData(FlightSession flightSession) {
		// These values are copied straight from the session, so the record is a snapshot of the
		// session as it stands at this call.
		this.txId = flightSession.getId();
		this.moment = flightSession.getMoment();
		this.rdsi = flightSession.getRDSI();
		this.barAltitude = flightSession.getBarometricAltitude();
		this.barAltitudeMax = flightSession.getMaxBarometricAltitude();
		this.hSpeed = flightSession.getHorizontalSpeed();
		this.hSpeedMax = flightSession.getMaxHorizontalSpeed();
		this.distance = flightSession.getDistanceToGPS();
		this.gpsAltitude = flightSession.getGPSAltitude();
		this.gpsAltitudeMax = flightSession.getMaxGPSAltitude();
		this.vSpeed = flightSession.getVerticalSpeed();
		this.vSpeedGps = flightSession.getVerticalSpeedGps();
		this.maxClimb = flightSession.getMaxClimb();
		this.maxStoop = flightSession.getMaxStoop();
		this.txBattery = flightSession.getTXtBattery();
		this.rxBattery = flightSession.getRxtBattery();
		this.flightLength = flightSession.getFlightLength();
		//set the median value for trama
		Trama tramaMedium = flightSession.getTrama();
		// Arrays.sort works in place on the Trama's own arrays, so the caller's Trama is left
		// reordered after this call. The sort is what puts the median at the middle index.
		Arrays.sort(tramaMedium.temperatures);
		Arrays.sort(tramaMedium.x_axis);
		Arrays.sort(tramaMedium.y_axis);
		Arrays.sort(tramaMedium.z_axis);
		// Whether to average the two middle elements depends on number_of_sensors, while the
		// indices come from each array's length. With four sorted values 10, 12, 14, 20, the even
		// branch reads indices 2 and 1 and gives (14 + 12) / 2.0F = 13.0, which rounds to 13. With
		// three values 1, 5, 9, the odd branch reads index 1 and gives 5. An empty array makes the
		// index invalid and the call throws.
		this.temperature = Math.round((tramaMedium.number_of_sensors % 2 == 0) ?
				((tramaMedium.temperatures[tramaMedium.temperatures.length / 2]
						+ tramaMedium.temperatures[tramaMedium.temperatures.length / 2 - 1]) / 2.0F) :
				tramaMedium.temperatures[tramaMedium.temperatures.length / 2]);
		// Applies the same median rule as temperature to the x-axis array; the result is rounded
		// to an int and widened back into the float field.
		this.xAxis = Math.round((tramaMedium.number_of_sensors % 2 == 0) ?
				((tramaMedium.x_axis[tramaMedium.x_axis.length / 2]
						+ tramaMedium.x_axis[tramaMedium.x_axis.length / 2 - 1]) / 2.0F) :
				tramaMedium.x_axis[tramaMedium.x_axis.length / 2]);
		this.yAxis = Math.round((tramaMedium.number_of_sensors % 2 == 0) ?
				((tramaMedium.y_axis[tramaMedium.y_axis.length / 2]
						+ tramaMedium.y_axis[tramaMedium.y_axis.length / 2 - 1]) / 2.0F) :
				tramaMedium.y_axis[tramaMedium.y_axis.length / 2]);
		this.zAxis = Math.round((tramaMedium.number_of_sensors % 2 == 0) ?
				((tramaMedium.z_axis[tramaMedium.z_axis.length / 2]
						+ tramaMedium.z_axis[tramaMedium.z_axis.length / 2 - 1]) / 2.0F) :
				tramaMedium.z_axis[tramaMedium.z_axis.length / 2]);
		// Coordinate and direction are taken as they are stored in the Trama, with no sorting or
		// median applied.
		this.tx_latitude = tramaMedium.coordinate.latitude;
		this.tx_longitude = tramaMedium.coordinate.longitude;
		this.tx_rotation = tramaMedium.direction;
		// The receiver position comes from the session's GPS location, which must be non-null here
		// or the call throws.
		this.rx_latitude = flightSession.getGpsLocation().getLatitude();
		this.rx_longitude = flightSession.getGpsLocation().getLongitude();
	}

	/**
	 * Reads every field of position through its getters and assigns it here, matching setData's
	 * field list one to one; position must be non-null.
	 */
	public void setDatafromPosition(Position position) {
		this.txId = position.getTxId();
		this.moment = position.getMoment();
		this.rdsi = position.getRdsi();
		this.barAltitude = position.getBarAltitude();
		this.barAltitudeMax = position.getBarAltitudeMax();
		this.hSpeed = position.gethSpeed();
		this.hSpeedMax = position.gethSpeedMax();
		this.distance = position.getDistance();
		this.gpsAltitude = position.getGpsAltitude();
		this.gpsAltitudeMax = position.getGpsAltitudeMax();
		this.vSpeed = position.getvSpeed();
		this.vSpeedGps = position.getvSpeedGps();
		this.maxClimb = position.getMaxClimb();
		this.maxStoop = position.getMaxStoop();
		this.txBattery = position.getTxBattery();
		this.rxBattery = position.getRxBattery();
		this.flightLength = position.getFlightLength();
		this.temperature = position.getTemperature();
		this.xAxis = position.getxAxis();
		this.yAxis = position.getyAxis();
		this.zAxis = position.getzAxis();
		this.tx_latitude = position.getTx_latitude();
		this.tx_longitude = position.getTx_longitude();
		this.tx_rotation = position.getTx_rotation();
		this.rx_latitude = position.getRx_latitude();
		this.rx_longitude = position.getRx_longitude();
	}
}
