-- Settings that the feature manager (com.syratec.foundation.featuremanager) reads: the LaunchDarkly SDK key (launch_darkly.sdk_key).
USE Five9App;

CREATE TABLE vcc_config (property_name VARCHAR(128) PRIMARY KEY, property_value TEXT);
