/*
 * Holds one shooter's count of clean stages and final time. Equality and hash use only
 * shooterUUID, while natural order sorts by alias, so two objects can compare as zero yet be
 * unequal. A null UUID equals only another null UUID and hashes to 31.
 */
package com.alvatec.aces;

class cleanShooter implements Comparable<cleanShooter>{
    String alias;
    int numStagesClean;
    double finalTime;
    String shooterUUID = "";
    String shooterNum = "";
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((shooterUUID == null) ? 0 : shooterUUID.hashCode());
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
		cleanShooter other = (cleanShooter) obj;
		if (shooterUUID == null) {
			if (other.shooterUUID != null)
				return false;
		} else if (!shooterUUID.equals(other.shooterUUID))
			return false;
		return true;
	}

	@Override
	public int compareTo(cleanShooter another) {
		return this.alias.compareTo(another.alias);
	}
	
	
};
