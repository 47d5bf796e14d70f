-- PostgreSQL schema that ITBookingLogHelper uses in the database of the HermesBriviRex/Db settings.
CREATE TABLE otaevent (
	custid integer NOT NULL,
	eventid integer NOT NULL,
	params varchar(1000),
	PRIMARY KEY (custid, eventid)
);

-- The helper inserts positionally: keep these eight columns in this order.
CREATE TABLE histbooking (
	bkgnum varchar(50) NOT NULL,
	seqnum integer NOT NULL,
	histtime varchar(20) NOT NULL, -- epoch seconds
	createdby varchar(50),
	oldstatus varchar(50),
	newstatus varchar(50),
	info varchar(1000),
	updatedby varchar(50),
	PRIMARY KEY (bkgnum, seqnum)
);

CREATE TABLE hotel (
	hotelid integer PRIMARY KEY,
	emailpms varchar(200),
	namepms varchar(200)
);

CREATE TABLE hotelbookingpmsspy (
	hotelid integer NOT NULL REFERENCES hotel,
	email varchar(1000) NOT NULL -- ';'-separated addresses
);
