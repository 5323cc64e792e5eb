-- Stand-in for the platform's dbase/FastCache server: the store behind com.caltarex.dbase.api.
-- One row per entry of a numbered store (30, 32, 33, FastCache tables); a trigger announces
-- changes on channel 'dbase' as '<dbid>:<event>:<hex key>' (1 create, 2 update, 4 remove, 16 expiry).
-- Safe to apply again.

CREATE TABLE IF NOT EXISTS dbase_entry (
	dbid            integer NOT NULL,
	k               bytea   NOT NULL,
	v               bytea,
	expires_at      timestamptz,
	expiry_notified boolean NOT NULL DEFAULT false,
	PRIMARY KEY (dbid, k)
);

CREATE OR REPLACE FUNCTION dbase_notify() RETURNS trigger AS $$
BEGIN
	IF TG_OP = 'INSERT' THEN
		PERFORM pg_notify('dbase', NEW.dbid || ':1:' || encode(NEW.k, 'hex'));
	ELSIF TG_OP = 'DELETE' THEN
		PERFORM pg_notify('dbase', OLD.dbid || ':4:' || encode(OLD.k, 'hex'));
	ELSIF NEW.expiry_notified AND NOT OLD.expiry_notified THEN
		PERFORM pg_notify('dbase', NEW.dbid || ':16:' || encode(NEW.k, 'hex'));
	ELSE
		PERFORM pg_notify('dbase', NEW.dbid || ':2:' || encode(NEW.k, 'hex'));
	END IF;
	RETURN NULL;
END
$$ LANGUAGE plpgsql;

CREATE OR REPLACE TRIGGER dbase_notify AFTER INSERT OR UPDATE OR DELETE ON dbase_entry
	FOR EACH ROW EXECUTE FUNCTION dbase_notify();
