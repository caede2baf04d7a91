// Stand-in for the daemon that the runtime bundle ships (it commands this machine for a remote
// server): reads the saved config, checks in with the remote server every second with its computer
// token, writes daemon.runtime.json beside the config with its local port, and answers
// GET /api/daemon/status with computerControl.register.state. It exits when the app that started it
// closes its standard input.
const fs = require('fs');
const http = require('http');
const path = require('path');

const configPath = process.argv[process.argv.indexOf('--config') + 1];
const config = JSON.parse(fs.readFileSync(configPath, 'utf8'));
let state = 'registering';

async function checkIn() {
  try {
    const res = await fetch(config.serverUrl + '/api/daemon/computer/heartbeat', {
      method: 'POST',
      headers: { 'content-type': 'application/json', authorization: 'Computer ' + config.computerToken },
      body: '{}',
    });
    const body = await res.json().catch(() => ({}));
    state = res.ok ? 'registered' : body.code === 'ComputerDeleted' ? 'deleted' : 'blocked';
  } catch (error) {
    state = 'registering';
  }
}

const server = http.createServer((req, res) => {
  if (req.method === 'GET' && req.url === '/api/daemon/status') {
    res.writeHead(200, { 'content-type': 'application/json' });
    res.end(JSON.stringify({ computerId: config.computerId, computerControl: { register: { state } } }));
  } else {
    res.writeHead(404);
    res.end();
  }
});
server.listen(0, '127.0.0.1', () => {
  const runtime = path.join(path.dirname(configPath), 'daemon.runtime.json');
  fs.writeFileSync(runtime, JSON.stringify({ port: server.address().port, pid: process.pid }));
  console.log('daemon stand-in: computer ' + config.computerId + ' on port ' + server.address().port);
});
checkIn();
setInterval(checkIn, 1000);
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
