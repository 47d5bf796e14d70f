-- PostgreSQL schema that ITBookingLogHelper uses in the database of the HermesReservIT/Db2 settings.
CREATE TABLE sentmessage (
	messageid varchar(255) PRIMARY KEY,
	custid integer NOT NULL,
	eventid integer NOT NULL
);
