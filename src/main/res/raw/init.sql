INSERT INTO SettingsFieldVisibility (fieldName, visibility, defaultValue) VALUES ('user_name', 1, NULL);
INSERT INTO SettingsFieldVisibility (fieldName, visibility, defaultValue) VALUES ('outbound_proxy', 2, NULL);
INSERT INTO SettingsFieldVisibility (fieldName, visibility, defaultValue) VALUES ('sip_domain', 0, 'sip.example.com');
INSERT INTO SettingsFieldVisibility (fieldName, visibility, defaultValue) VALUES ('use_tls', 0, 'true');
